/*
 * Finishes an animation on a SlidingDevicePanel once it ends: action 0 only clears the animation,
 * and any other action first hides the panel and then clears it. Start and repeat events are
 * ignored.
 */
package app.ui;

import android.view.animation.Animation;

public final class AnimationEndHandler implements Animation.AnimationListener {
    public final int action;

    public final SlidingDevicePanel target;
    
    
    public AnimationEndHandler(SlidingDevicePanel target, int action) {
        super();
        this.action = action;
        this.target = target;
    }
    
    @Override
    public void onAnimationEnd(Animation animation) {
        final int action = this.action;
        final SlidingDevicePanel target = this.target;
        // Any nonzero action takes the default branch, so actions 1 and 7 behave the same.
        switch (action) {
            case 0: 
            {
                target.clearAnimation();
                break;
            }
            default: 
            {
                target.makeHidden();
                target.clearAnimation();
                break;
            }
        }
    }
    
    @Override
    public void onAnimationStart(Animation animation) {
    }
    
    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
