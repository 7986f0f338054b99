/*
 * Plain holder with no logic: every rectangle is null until set, and the rows need area's origin
 * added to give screen positions.
 */
package widget;

import android.graphics.Rect;

/**
 * The home area between the two bars and the rows laid out in it: area is in screen coordinates,
 * the others are relative to area.
 */
public final class RectGroup {
    public Rect area;
    public Rect centerRect;
    public Rect playLeftRect;
    public Rect playRightRect;
    public Rect playLeftDownRect;
    public Rect playRightDownRect;
    public Rect playLeftUpRect;
}
