package eq;

/**
 * One band of a ten-band EQ preset (widget.ViewSlot).
 */
public final class EqBand {
    public int level;
}
