/*
 * Rectangles DeviceListAdapter reads to size each row and to place its name, status and button.
 */
package app.ui;

import android.graphics.Rect;

public final class ItemLayout {

    public float scale;
    public Rect padding;
    public Rect thumbBounds;
    public Rect itemBounds;
    public Rect listBounds;
    public Rect nameBounds;
    public Rect buttonBounds;
    public Rect statusBounds;
}
