/*
 * Carries a bar's moves into the shared settings and sends them on release: onProgressChanged only
 * stores, and onStopTrackingTouch sends the media volume frame, so a drag makes one frame however
 * many moves it had.
 */
package app.ui;

import android.widget.SeekBar;

import com.veltavo.drbtm2.MainActivity;

/**
 * Listener of the bass (type 0) and treble (any other type) bars: a move by the user sets the
 * master level, and letting go of the bar sends it. host must be a MainActivity.
 */
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * Its volumeState.bleState is the settings object the levels are written into.
     */
    public final ZoneControlView view;
    public final ControlHost host;
    public final int type;

    public SeekBarListener(ZoneControlView view, ControlHost host, int type) {
        this.view = view;
        this.host = host;
        this.type = type;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by updateVolume and updateSystemParams is not the user's and is not stored.
        if (!fromUser) {
            return;
        }
        if (type == 0) {
            view.volumeState.bleState.masterBass = progress;
        } else {
            view.volumeState.bleState.masterTreble = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        ((MainActivity) host).sendMediaVolume();
    }
}
