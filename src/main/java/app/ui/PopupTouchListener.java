/*
 * Touch handler whose behavior is fixed at construction by mode. Every branch returns false, so
 * the event is never consumed and the view's own click and touch handling still runs. The default
 * branch does not touch the view at all: it only schedules or cancels the owner popup's resize
 * task through the popup's handler, which makes press and release a pair.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import popup.ListPopup;

/**
 * Modes 0 to 3 all dim the view while it is pressed. Any other mode requires owner to be a ListPopup
 * and drives its delayed callback.
 */
public final class PopupTouchListener implements View.OnTouchListener {

    /**
     * Values 0 to 3 go through identical code; every other value, negative ones included, reaches
     * the default branch.
     */
    public final int mode;

    /**
     * Read only in the default branch, where it is cast to ListPopup; any other type there throws
     * ClassCastException on the first touch.
     */
    public final Object owner;

    public PopupTouchListener(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (mode) {
            case 0:
                // dim the view while it is pressed
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setAlpha(0.3F);
                }
                // Handling ACTION_CANCEL too means a gesture taken over by a parent still restores
                // full alpha instead of leaving the view dimmed.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    view.setAlpha(1.0F);
                }
                return false;
            case 1:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setAlpha(0.3F);
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    view.setAlpha(1.0F);
                }
                return false;
            case 2:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setAlpha(0.3F);
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    view.setAlpha(1.0F);
                }
                return false;
            case 3:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setAlpha(0.3F);
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    view.setAlpha(1.0F);
                }
                return false;
            default:
                {
                    // The raw getAction value is compared unmasked, so a second finger's pointer
                    // down or up matches neither branch below.
                    int action = event.getAction();
                    // Coordinates are relative to the touched view and are truncated to int; x =
                    // 120.7 becomes 120 and counts as inside a window 300 wide.
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // a press inside the showing popup schedules its resize; releasing cancels it
                    if (action == MotionEvent.ACTION_DOWN) {
                        ListPopup popup = (ListPopup) owner;
                        PopupWindow window = popup.window;
                        // The bounds are half-open: with height 400, y = 399 schedules the resize,
                        // while y = 400 or any negative y does not.
                        if (window != null && window.isShowing() && x >= 0 && x < popup.window.getWidth() && y >= 0
                                && y < popup.window.getHeight()) {
                            // resizeRunnable runs on handler after 250 ms unless ACTION_UP removes it first.
                            // Returning false keeps the event propagating.
                            popup.handler.postDelayed(popup.resizeRunnable, 250L);
                            return false;
                        }
                    }
                    // Removing callbacks when none is pending has no effect, so a release after a
                    // press outside the window is harmless.
                    if (action == MotionEvent.ACTION_UP) {
                        ListPopup popup = (ListPopup) owner;
                        popup.handler.removeCallbacks(popup.resizeRunnable);
                    }
                    return false;
                }
        }
    }
}
