/*
 * Handles clicks on the panel's three LED switches by copying the chosen toggle's checked state
 * into the matching settings flag, then asking the host to send LED status.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import com.veltavo.drbtm2.MainActivity;

public final class ModeClickListener implements View.OnClickListener {
    public final ControlHost host;
    public final ControlPanel panel;
    public final int mode;
    public ModeClickListener(ControlPanel panel, ControlHost host, int mode) {
        this.mode = mode;
        this.panel = panel;
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        // Mode 0 maps to led1, 1 to led2 and any other value to led3. A ToggleButton flips before
        // its click listener runs, so isChecked reads the new state.
        switch (mode) {
            case 0: {
                Log.d("ControlPanel", "onClick: ");
                panel.settings.led1 = panel.toggle1.isChecked();
                ((MainActivity)host).sendLedStatus();
                break;
            }
            case 1: {
                Log.d("ControlPanel", "onClick: ");
                panel.settings.led2 = panel.toggle2.isChecked();
                ((MainActivity)host).sendLedStatus();
                break;
            }
            default: {
                Log.d("ControlPanel", "onClick: ");
                panel.settings.led3 = panel.toggle3.isChecked();
                ((MainActivity)host).sendLedStatus();
                break;
            }
        }
    }
}
