/*
 * Keeps the volume bar's visibility in step with its height animation: shown when an animation
 * starts, hidden at the end unless the bar's expanded flag is set; cancel and repeat do nothing.
 */
package app.ui;

import android.animation.Animator;

public final class AnimatorStateListener implements Animator.AnimatorListener {

   public final VolumeBarView volumeBar;

   public AnimatorStateListener(VolumeBarView volumeBar) {
      this.volumeBar = volumeBar;
   }

   @Override
   public void onAnimationStart(Animator animation) {
      this.volumeBar.makeVisible();
   }

   @Override
   public void onAnimationEnd(Animator animation) {
      if (!this.volumeBar.expanded) {
         this.volumeBar.makeHidden();
      }
   }

   @Override
   public void onAnimationCancel(Animator animation) {
   }

   @Override
   public void onAnimationRepeat(Animator animation) {
   }
}
