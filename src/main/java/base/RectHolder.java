/*
 * Mutable holder: id is fixed, rect is null until assigned.
 */
package base;

import android.graphics.Rect;

/**
 * One screen rectangle kept under an id.
 */
public final class RectHolder {
    public final int id;
    public Rect rect;

    public RectHolder(int id) {
        this.id = id;
    }
}
