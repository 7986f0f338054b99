/*
 * Mutable level of one band, zero until something sets it.
 */
package eq;

/**
 * One band of a ten-band EQ preset (eq.EqPresetBands).
 */
public final class EqBand {
    public int level;
}
