package base;

/**
 * One screen rectangle kept under an id; rect holds an android.graphics.Rect.
 */
public final class RectHolder {
    public final int id;
    public Object rect;

    public RectHolder(int id) {
        this.id = id;
    }
}
