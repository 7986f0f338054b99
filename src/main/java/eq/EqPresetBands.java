/*
 * Pairs a preset with ten bands made in the constructor, so no slot is null and every level starts
 * at zero.
 */
package eq;

import app.ui.EqPreset;

/**
 * One EQ preset with its ten bands.
 */
public final class EqPresetBands {
    public final EqPreset preset;
    public final EqBand[] bands;

    public EqPresetBands(EqPreset preset) {
        this.preset = preset;
        EqBand[] bands = new EqBand[10];
        for (int i = 0; i < bands.length; i++) {
            bands[i] = new EqBand();
        }
        this.bands = bands;
    }
}
