package widget;

import app.ui.EqPreset;

import eq.EqBand;

/**
 * One EQ preset with its ten bands.
 */
public final class ViewSlot {
    public final EqPreset preset;
    public final Object bands;

    public ViewSlot(EqPreset preset) {
        this.preset = preset;
        EqBand[] bands = new EqBand[10];
        for (int i = 0; i < bands.length; i++) {
            bands[i] = new EqBand();
        }
        this.bands = bands;
    }
}
