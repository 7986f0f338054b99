/*
 * Applies each animated float as the layout height of the volume bar's root, truncated to whole
 * pixels, and requests a layout so the new height takes effect.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.FrameLayout;

public final class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {

   public final VolumeBarView volumeBar;

   public HeightUpdateListener(VolumeBarView volumeBar) {
      this.volumeBar = volumeBar;
   }

   @Override
   public void onAnimationUpdate(ValueAnimator animation) {
      // animate height
      float height = (float) animation.getAnimatedValue();

      View root = this.volumeBar.root;
      // root must sit inside a FrameLayout, or this cast throws.
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) root.getLayoutParams();
      lp.height = (int) height;
      root.requestLayout();
   }
}
