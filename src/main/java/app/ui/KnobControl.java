/*
 * Implements a rotary volume knob from an ArcProgressView, a thumb image orbiting the centre at
 * rotateAngle, and a cover image turned to the same angle. A touch that starts on the thumb drags
 * it around a ring, and the angle is mapped to arc progress. On release the value goes into one of
 * three volume fields and the host sends it. onLayout places the thumb from rotateAngle. The
 * constructor leaves arc, thumbView, coverView, settings and host null, so they must be assigned
 * before layout or touch.
 */
package app.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.veltavo.drbtm2.MainActivity;

public final class KnobControl extends FrameLayout implements View.OnTouchListener {
    public float coverCurrAngle;
    public int animSteps;
    public float rotateAngle;
    public ControlHost host;
    public BleApp settings;
    public ArcProgressView arc;
    public ImageView thumbView;
    public ImageView coverView;
    public int selectedThumb;
    public float coverRotation;
    public float radius;
    public boolean clockwiseLock; //旋钮是否正在旋转锁
    public boolean counterClockwiseLock; //旋钮是否逆时针旋转锁
    public boolean thumbSelected; //旋钮是否被选择

    public KnobControl(Context context) {
        super(context);
    }
    /**
     * Maps progress 0..maxValue onto -240..60 degrees with y pointing down; 50 of 100 gives -90,
     * straight up.
     */
    public float getProgressAngle() {
        return -240.0f + 300.0f * (float)this.arc.progress / (float)this.arc.maxValue;
    }
    /**
     * Skips work when the angle is unchanged; otherwise it turns the cover about its centre, 40
     * degrees past rot.
     */
    public final void setCoverRotation(float rot) {
        if (this.coverRotation == rot) {
            return ;
        }
        this.coverRotation = rot;
        this.coverView.setPivotX((float)(this.coverView.getWidth() / 2));
        this.coverView.setPivotY((float)(this.coverView.getHeight() / 2));
        this.coverView.setRotation(this.coverRotation + 40);
        this.coverView.requestLayout();
    }
    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        Point center = null;
        Point touch = null;
        float r = 0f;
        float angle = 0f;
        int newMax = 0;
        float x = e.getX();
        float y = e.getY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Log.d("KnobControl", "onTouch: ACTION_DOWN");
                // A gesture is taken only when the press lands strictly inside the thumb's bounds.
                // Both locks reset, so the first move must choose a direction again.
                if (x > (float)this.thumbView.getLeft() && x < (float)this.thumbView.getRight()) {
                    if (y > (float) this.thumbView.getTop() && y < (float) this.thumbView.getBottom()) {
                        thumbSelected = true;
                        counterClockwiseLock = false;
                        clockwiseLock = false;

                    }
                }
                Log.d("KnobControl", "onTouch: isThumbSelected = " + thumbSelected);
                break;
            }
            case MotionEvent.ACTION_UP: {
                Log.d("KnobControl", "onTouch: ACTION_UP");
                // selectedThumb 1 stores into zone1Volume and 2 into subWVolume; any other value
                // stores into masterVolume.
                if (thumbSelected) {
                    int selected = selectedThumb;
                    switch (selected) {
                        case 1: {
                            settings.bleState.zone1Volume = arc.progress;
                            break;
                        }
                        case 2: {
                            settings.bleState.subWVolume = arc.progress;
                            break;
                        }
                        default: {
                            settings.bleState.masterVolume = arc.progress;
                            break;
                        }
                    }
                    ((MainActivity) host).sendMediaVolume();
                }
                thumbSelected = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!thumbSelected) {
                    break;
                }
                center = new Point(this.getWidth() / 2, this.getHeight() / 2);
                touch = new Point((int)x, (int)y);
                r = (float)Math.sqrt(Math.pow(center.x - touch.x, 2.0) + Math.pow(center.y - touch.y, 2.0));
                // Only touches between 0.65 and 1.35 times the thumb radius count, which ignores
                // points near the centre.
                if (r > 0.65f * radius) {
                    if (r < radius * 1.35f) {
                        angle = (float)Math.toDegrees((float)Math.atan((float)(touch.y - center.y) / (float)(touch.x - center.x)));
                        Log.d("KnobControl", "onTouch: r = " + r + ",angle = " + angle);
                        // atan yields -90..90, so points left of centre are shifted by -180. The
                        // angle then runs clockwise from -270 at the bottom, through -90 at the
                        // top, to 90 at the bottom. For example, 10 left and 10 below gives -45,
                        // then -225.
                        if (touch.x < center.x && touch.y > center.y) angle -= 180;
                        if (touch.x < center.x && touch.y == center.y) angle = -180;
                        if (touch.x < center.x && touch.y < center.y) angle -= 180;
                        // Inverts getProgressAngle and clamps to 0..maxValue; -90 degrees with
                        // maxValue 100 gives 50.
                        newMax = (int)((this.arc.maxValue * (240 + angle)) / 300);
                        newMax = newMax < 0 ? 0 : newMax;
                        newMax = newMax > this.arc.maxValue ? this.arc.maxValue : newMax;
                        // The band reaches 20 degrees past the 60-degree end, where the clamp pins
                        // progress at maxValue. Jumps of more than 200 degrees from the current
                        // position, such as across the bottom gap, are ignored.
                        if (angle >= -240 && angle <= 80) {
                            if (Math.abs(this.getProgressAngle() - angle) <= 200.0f) {
                                // A touch at or ahead of the progress angle counts as clockwise.
                                // The first such event only sets clockwiseLock, and later ones
                                // apply newMax. The branch below mirrors this counter-clockwise,
                                // so each reversal costs one event.
                                if (this.getProgressAngle() - angle <= 1.0f) {
                                    if (this.clockwiseLock && !this.counterClockwiseLock) {
                                        this.arc.setProgress(newMax);
                                        this.rotateAngle = this.getProgressAngle();
                                        thumbView.requestLayout();
                                    }
                                    else {
                                        this.counterClockwiseLock = false;
                                        this.clockwiseLock = true;
                                    }
                                }
                                if (this.getProgressAngle() - angle >= 1.0f) {
                                    if (this.counterClockwiseLock && !this.clockwiseLock) {
                                        this.arc.setProgress(newMax);
                                        this.rotateAngle = this.getProgressAngle();
                                        thumbView.requestLayout();
                                    }
                                    else {
                                        this.counterClockwiseLock = true;
                                        this.clockwiseLock = false;
                                    }
                                }
                            }
                        }
                        Log.d("KnobControl", "onTouch: r = " + r + ",angle = " + angle + ",rotateAngle = " + this.rotateAngle);
                    }
                }
                break;
            }
        }
        return true;
    }
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Log.d("KnobControl", "onLayout: ");
        FrameLayout.LayoutParams vp = (FrameLayout.LayoutParams) arc.getLayoutParams();
        // The arc is a centred square slightly narrower than the view; a 400-pixel view gives 360
        // pixels with 20-pixel margins.
        int size = (int)(getWidth() * 0.90067214f);
        int marginLeft = (right - left - size) / 2;
        int marginTop = (bottom - top - size) / 2;
        vp.leftMargin = marginLeft;
        vp.topMargin = marginTop;
        vp.width = size;
        vp.height = size;
        // The thumb orbits at three quarters of the half width and is half the half width across.
        // At width 400 that gives radius 150 and a 100-pixel thumb, whose box at rotateAngle -90
        // starts at (150, 0).
        radius = (int)(this.getWidth() / 2 * 0.75f);
        int thumbSize = (int)(this.getWidth() / 2 * 0.5f);
        float angle = (float)Math.toRadians(this.rotateAngle);
        float left2 = (float)(this.getWidth() / 2 + this.radius * Math.cos(angle)) - thumbSize / 2.0f;
        float top2 = (float)(this.getHeight() / 2 + this.radius * Math.sin(angle)) - thumbSize / 2.0f;
        Rect thumbRect = new Rect((int)left2, (int)top2, (int)(left2 + thumbSize), (int)(top2 + thumbSize));
        FrameLayout.LayoutParams tlp = (FrameLayout.LayoutParams) thumbView.getLayoutParams();
        tlp.leftMargin = thumbRect.left;
        tlp.topMargin = thumbRect.top;
        tlp.width = thumbRect.width();
        tlp.height = thumbRect.height();
        FrameLayout.LayoutParams coverLp = (FrameLayout.LayoutParams) coverView.getLayoutParams();
        size = (int)(getWidth() * 0.75143003f);
        marginLeft = (getWidth() - size) / 2;
        marginTop = (getHeight() - size) / 2;
        coverLp.leftMargin = marginLeft;
        coverLp.topMargin = marginTop;
        coverLp.width = size;
        coverLp.height = size;
        // Each of the first five passes requests another cover layout and resets the cover to 0
        // before the rotateAngle call below.
        if (animSteps < 5) {
            coverView.requestLayout();
            animSteps++;
            setCoverRotation(0f);
        }
        // coverCurrAngle records the last angle seen. A change requests cover and thumb layouts so
        // their edited params take effect. A stored 360 becomes -360 instead of the new angle.
        if (this.coverCurrAngle != rotateAngle) {
            if (this.coverCurrAngle == 360) {
                Log.d("KnobControl", "onLayout: coverCurrAngle == 360");
                coverCurrAngle = -360;
            } else {
                Log.d("KnobControl", "onLayout: coverCurrAngle != rotateAngle");
                coverCurrAngle = rotateAngle;
            }
            coverView.requestLayout();
            thumbView.requestLayout();
        }
        setCoverRotation(rotateAngle);
        if (changed) {
            arc.requestLayout();
            coverView.requestLayout();
        }
    }
}
