/*
 * Popup volume bar: a background image, two labels with the same text and two zone buttons inside
 * a FrameLayout. Showing and hiding go through the overridden setVisibility, which animates the
 * root view's height between 0 and expandedHeight; HeightUpdateListener applies each frame and
 * AnimatorStateListener changes the real visibility at start and end. onLayout positions the
 * children from the host's screen metrics, so host must be a MainActivity.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltavo.drbtm2.MainActivity;
import com.veltavo.drbtm2.R;

public final class VolumeBarView extends FrameLayout {

   public final ControlHost host;
   /**
    * Set to this view in the constructor; the height animation resizes it.
    */
   public VolumeBarView root;

   /**
    * Milliseconds per toggle, split evenly between start delay and running time.
    */
   public long animationDuration;
   /**
    * Target state of the last toggle, read by AnimatorStateListener when an animation ends.
    */
   public boolean expanded;
   /**
    * Full height in pixels that expanding grows to and collapsing shrinks from.
    */
   public int expandedHeight;


   public  VolumeBarView(Context context, ControlHost host) {
      super(context);

      this.host = host;

      // makeHidden goes to the base setVisibility, so the bar starts invisible without entering
      // the animated override.
      this.makeHidden();

      View background = new ImageView(this.getContext());
      background.setBackground(this.getContext().getDrawable(R.drawable.volpopui_background));
      this.addView(background);

      // title
      this.titleLabel = new TextView(this.getContext());
      this.titleLabel.setText(R.string.MasterVolume);
      this.addView(this.titleLabel);
      this.titleLabel.setGravity(Gravity.CENTER);
      this.titleLabel.setTextColor(0xFFFFFFFF);

      this.shadowLabel = new TextView(this.getContext());
      this.shadowLabel.setText(R.string.MasterVolume);
      this.addView(this.shadowLabel);
      this.shadowLabel.setGravity(Gravity.CENTER);
      this.shadowLabel.setTextColor(0xFFFFFFFF);

      // button 1
      this.volume2Button = new ImageButton(this.getContext());
      this.addView(this.volume2Button);
      // The two listeners map id 0 to zone 2 and id 1 to zone 3, matching these tags.
      this.volume2Button.setTag(2);

      this.volume2Button.setBackgroundColor(0x00000000);
      this.volume2Button.setBackground(this.getContext().getDrawable(R.drawable.button_zone));
      this.volume2Button.setOnClickListener(new VolumeButtonClickListener(host, 0));

      // button 2
      this.volume3Button = new ImageButton(this.getContext());
      this.addView(this.volume3Button);
      this.volume3Button.setTag(3);

      this.volume3Button.setBackgroundColor(0x00000000);
      this.volume3Button.setBackground(this.getContext().getDrawable(R.drawable.button_zone));
      this.volume3Button.setOnClickListener(new VolumeButtonClickListener(host, 1));

      // root has no initializer, so it is still null here and this block sets the defaults during
      // construction.
      if (this.root == null) {
         this.root = this;
         this.expanded = false;
         this.animationDuration = 100;
         this.post(new DeferredTask(8, this));
      }
   }

   public void makeVisible() {
      super.setVisibility(VISIBLE);
   }

   public void makeHidden() {
      super.setVisibility(INVISIBLE);
   }

   public void animateToggle(long duration) {
      ValueAnimator animation;

      if (this.expanded) {
         animation = ValueAnimator.ofFloat(0, this.expandedHeight);
      } else {
         animation = ValueAnimator.ofFloat(this.expandedHeight, 0);
      }
      // Example: a duration of 100 waits 50 ms, then changes the height over 50 ms.
      duration = (long) (duration / 2);
      animation.setDuration(duration);
      animation.setStartDelay(duration);

      animation.addUpdateListener(new HeightUpdateListener(this));
      animation.addListener(new AnimatorStateListener(this));
      animation.start();
   }

   @Override
   public void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);

      if (!changed) {
         // no anything to update
         return;
      }


      LayoutMetrics metrics = ((MainActivity) this.host).screenLayout;
      FrameLayout.LayoutParams params;

      View volControl = this.volume2Button;
      params = (LayoutParams) volControl.getLayoutParams();
      // Positions are margins from the bar's top-left corner, taken from the host's metric rects.
      params.leftMargin = metrics.circleRect.left;
      params.topMargin = metrics.circleRect.top;

      params.width = metrics.circleRect.width();
      params.height = metrics.circleRect.height();
      volControl.requestLayout();

      // title
      TextView titleView = this.titleLabel;
      // The title uses volume2's bounds and the second label uses volume3's. Text is 90 px times
      // fontCo.
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.fontCo * 90);

      params = (LayoutParams) titleView.getLayoutParams();

      params.leftMargin = metrics.circleRect.left;
      params.topMargin = metrics.circleRect.top;

      params.width = metrics.circleRect.width();
      params.height = metrics.circleRect.height();

      // volume 3 button
      volControl = this.volume3Button;
      params = (LayoutParams) volControl.getLayoutParams();

      params.leftMargin = metrics.playIndicatorRect.left;
      params.topMargin = metrics.playIndicatorRect.top;

      params.width = metrics.playIndicatorRect.width();
      params.height = metrics.playIndicatorRect.height();

      TextView shadowLabel = this.shadowLabel;
      shadowLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.fontCo * 90);

      params = (LayoutParams) shadowLabel.getLayoutParams();

      params.leftMargin = metrics.playIndicatorRect.left;
      params.topMargin = metrics.playIndicatorRect.top;

      params.width = metrics.playIndicatorRect.width();
      params.height = metrics.playIndicatorRect.height();
   }

   /**
    * Visibility is never set directly here: INVISIBLE starts a collapse and every other value,
    * GONE included, starts an expansion, with AnimatorStateListener making the real change.
    */
   @Override
   public void setVisibility(int visibility) {
      if (visibility == INVISIBLE) {
         this.expanded = false;
         animateToggle(this.animationDuration);
      } else {
         this.expanded = true;
         animateToggle(this.animationDuration);
      }
   }

   /**
    * Created in the constructor; onLayout positions them.
    */
   public final ImageButton volume2Button;
   public final ImageButton volume3Button;

   public final TextView titleLabel;
   public final TextView shadowLabel;
}
