/*
 * Builds a full-screen overlay with a background image, three LED images and three toggle
 * switches, and slides it in and out from the left. Each toggle gets a ModeClickListener with
 * index 0, 1 or 2. That listener copies the switch state into settings and asks the host to send
 * LED status. onLayout copies rectangles from the host's screenLayout into the children's layout
 * params. The host must be a MainActivity, because systemData and screenLayout are read through a
 * cast.
 */
package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.veltavo.drbtm2.MainActivity;
import com.veltavo.drbtm2.R;


public final class ControlPanel extends FrameLayout {
    public final ControlHost host;
    public final BleApp settings;
    public final ImageView led1;
    public final ImageView led2;
    public final ImageView led3;
    public final ToggleButton toggle1;
    public final ToggleButton toggle2;
    public final ToggleButton toggle3;
    public ControlPanel(Context context, ControlHost host) {
        super(context);
        this.host = host;
        this.settings = ((MainActivity)host).systemData;
        // Calls the superclass directly, so the panel starts hidden without running this class's
        // slide-out animation or reading screenLayout.
        super.setVisibility(INVISIBLE);
        setBackgroundColor(0xffffff00);
        View page = new ImageView(getContext());
        page.setBackground(getContext().getDrawable(R.drawable.page_background));
        // FrameLayout gives this child match-parent params, and being clickable it consumes
        // touches. Taps on empty parts of the panel therefore do not reach views behind it.
        page.setClickable(true);
        addView(page);
        this.led1 = new ImageView(getContext());
        this.led1.setBackground(getContext().getDrawable(R.drawable.led_ui_t1_background));
        addView(this.led1);
        this.led2 = new ImageView(getContext());
        this.led2.setBackground(getContext().getDrawable(R.drawable.led_ui_t2_background));
        addView(this.led2);
        this.led3 = new ImageView(getContext());
        this.led3.setBackground(getContext().getDrawable(R.drawable.led_ui_t3_background));
        addView(this.led3);
        this.toggle1 = new ToggleButton(getContext());
        this.toggle1.setTextOn("");
        this.toggle1.setTextOff("");
        this.toggle1.setText("");
        this.toggle1.setBackground(getContext().getDrawable(R.drawable.led_toggle_switch_selector));
        addView(this.toggle1);
        // Index 0 binds this switch to settings.led1; toggle2 and toggle3 pass 1 and 2 for led2
        // and led3.
        this.toggle1.setOnClickListener(new ModeClickListener(this, host, 0));
        this.toggle2 = new ToggleButton(getContext());
        this.toggle2.setTextOn("");
        this.toggle2.setTextOff("");
        this.toggle2.setText("");
        this.toggle2.setBackground(getContext().getDrawable(R.drawable.led_toggle_switch_selector));
        addView(this.toggle2);
        this.toggle2.setOnClickListener(new ModeClickListener(this, host, 1));
        this.toggle3 = new ToggleButton(getContext());
        this.toggle3.setTextOn("");
        this.toggle3.setTextOff("");
        this.toggle3.setText("");
        this.toggle3.setBackground(getContext().getDrawable(R.drawable.led_toggle_switch_selector));
        addView(this.toggle3);
        this.toggle3.setOnClickListener(new ModeClickListener(this, host, 2));
    }
    /**
     * VisibilityAnimListener calls this when the slide-out ends. It goes to the superclass so that
     * hiding does not start another animation through the override.
     */
    void hideAfterAnimation() {
        super.setVisibility(INVISIBLE);
    }
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Positions are recomputed only when this view's own bounds changed; otherwise the params
        // from an earlier pass stay.
        if (!changed) {
            return;
        }
        // homeLayout's three rows place the three LEDs; the smaller rectangles place the toggles.
        LayoutMetrics lm = ((MainActivity)this.host).screenLayout;
        FrameLayout.LayoutParams vp = (FrameLayout.LayoutParams) this.led1.getLayoutParams();
        vp.leftMargin = ((Rect) lm.homeLayout.playLeftRect).left;
        vp.topMargin = ((Rect) lm.homeLayout.playLeftRect).top;
        vp.width = ((Rect) lm.homeLayout.playLeftRect).width();
        vp.height = ((Rect) lm.homeLayout.playLeftRect).height();
        vp = (FrameLayout.LayoutParams) this.led2.getLayoutParams();
        vp.leftMargin = ((Rect) lm.homeLayout.centerRect).left;
        vp.topMargin = ((Rect) lm.homeLayout.centerRect).top;
        vp.width = ((Rect) lm.homeLayout.centerRect).width();
        vp.height = ((Rect) lm.homeLayout.centerRect).height();
        vp = (FrameLayout.LayoutParams) this.led3.getLayoutParams();
        vp.leftMargin = ((Rect) lm.homeLayout.playRightRect).left;
        vp.topMargin = ((Rect) lm.homeLayout.playRightRect).top;
        vp.width = ((Rect) lm.homeLayout.playRightRect).width();
        vp.height = ((Rect) lm.homeLayout.playRightRect).height();
        // Toggles take other homeLayout rectangles: toggle1 the left-down one, toggle2 right-down
        // and toggle3 left-up.
        vp = (FrameLayout.LayoutParams) this.toggle1.getLayoutParams();
        vp.leftMargin = ((Rect) lm.homeLayout.playLeftDownRect).left;
        vp.topMargin = ((Rect) lm.homeLayout.playLeftDownRect).top;
        vp.width = ((Rect) lm.homeLayout.playLeftDownRect).width();
        vp.height = ((Rect) lm.homeLayout.playLeftDownRect).height();
        vp = (FrameLayout.LayoutParams) this.toggle2.getLayoutParams();
        vp.leftMargin = ((Rect) lm.homeLayout.playRightDownRect).left;
        vp.topMargin = ((Rect) lm.homeLayout.playRightDownRect).top;
        vp.width = ((Rect) lm.homeLayout.playRightDownRect).width();
        vp.height = ((Rect) lm.homeLayout.playRightDownRect).height();
        vp = (FrameLayout.LayoutParams) this.toggle3.getLayoutParams();
        vp.leftMargin = ((Rect) lm.homeLayout.playLeftUpRect).left;
        vp.topMargin = ((Rect) lm.homeLayout.playLeftUpRect).top;
        vp.width = ((Rect) lm.homeLayout.playLeftUpRect).width();
        vp.height = ((Rect) lm.homeLayout.playLeftUpRect).height();
    }
    @Override
    public final void setVisibility(int v) {
        LayoutMetrics lm = ((MainActivity)this.host).screenLayout;
        TranslateAnimation anim;
        // VISIBLE slides in from one screen width to the left over 500 ms. The panel is made
        // visible at once so the slide is seen, and fill-after holds the end position until the
        // listener clears it.
        if (v == VISIBLE) {
            anim = new TranslateAnimation(-lm.fullScreenWidth, 0f, 0f, 0f);
            anim.setDuration(500);
            anim.setFillEnabled(true);
            anim.setFillAfter(true);
            anim.setAnimationListener(new VisibilityAnimListener(this, 0));
            this.startAnimation(anim);
            super.setVisibility(VISIBLE);
        }
        // INVISIBLE slides the panel out to the left and leaves it visible until the listener
        // hides it at the end. Any other value, such as GONE, returns here without changing
        // visibility.
        if (v != INVISIBLE) {
            return;
        } else
        {
            anim = new TranslateAnimation(0f, -lm.fullScreenWidth, 0f, 0f);
            anim.setDuration(500);
            anim.setFillEnabled(true);
            anim.setFillAfter(true);
            anim.setAnimationListener(new VisibilityAnimListener(this, 1));
            this.startAnimation(anim);
            return;
        }
    }
}
