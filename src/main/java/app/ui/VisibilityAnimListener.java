/*
 * Finishes ControlPanel's slide animations: phase 0, the slide-in, only clears the animation. Any
 * other phase hides the panel first, so removing the fill-after offset cannot flash it back at its
 * resting place.
 */
package app.ui;

import android.view.animation.Animation;

public final class VisibilityAnimListener implements Animation.AnimationListener {
    public final ControlPanel panel;
    public final int phase;
    public VisibilityAnimListener(ControlPanel panel, int phase) {
        this.phase = phase;
        this.panel = panel;
    }
    @Override
    public final void onAnimationStart(Animation animation) {

    }
    @Override
    public final void onAnimationEnd(Animation animation) {
        ControlPanel panel = this.panel;
        switch (phase) {
            case 0: {
                panel.clearAnimation();
                break;
            }
            default: {
                panel.hideAfterAnimation();
                panel.clearAnimation();
                break;
            }
        }
    }
    @Override
    public final void onAnimationRepeat(Animation animation) {

    }
}
