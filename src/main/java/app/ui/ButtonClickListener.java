/*
 * One click handler serves five buttons on the zone page, and the type fixed at construction picks
 * the action. Types 0 and 1 copy a zone toggle's checked state into the shared volume state and
 * then ask the host to send media volume, so the state is updated before the send. Type 2 shows or
 * hides the pairing panel and drives the BLE scan. Types 3 and 4, and any other value, serialise
 * the next, previous or play/pause frame from the host's protocol codec and send it. The host is
 * cast to MainActivity on every click, so a host of any other class fails the cast.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import com.veltavo.drbtm2.MainActivity;

import java.util.Vector;

public final class ButtonClickListener implements View.OnClickListener {

    /* Selects which button this listener handles */
    public final int type;

    /**
     * Zone view whose toggles, shared volume state and pair panel the handler reads and changes.
     */
    public final ZoneControlView page;

    /**
     * Host activity that supplies the BLE manager, system data and protocol codec.
     */
    public final ControlHost host;

    public ButtonClickListener(ZoneControlView view, ControlHost activity, int i) {
        this.type = i;
        this.page = view;
        this.host = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.type;
        ControlHost activity = this.host;
        ZoneControlView page = this.page;
        switch (i) {
            case 0:
                Log.d("ZoneControlView", "onClick: ");
                // The toggle's new state is written before sendMediaVolume runs, so the send that
                // follows goes out after the shared state has changed.
                page.volumeState.bleState.zone1Mute = page.zone1Toggle.isChecked();
                ((MainActivity) activity).sendMediaVolume();
                return;
            case 1:
                Log.d("ZoneControlView", "onClick: ");
                page.volumeState.bleState.zone2Mute = page.zone2Toggle.isChecked();
                ((MainActivity) activity).sendMediaVolume();
                return;
            case 2:
                Log.d("ZoneControlView", "onClick: buttonPhone");
                // When the pair panel is hidden, the scan is stopped and restarted, then the panel
                // is shown; without a service nothing happens.
                if (page.blePairView.getVisibility() == View.INVISIBLE) {
                    var mainActivity = ((MainActivity) activity);
                    BleControl bleControl = mainActivity.bleManager;
                    if (bleControl != null) {
                        var service = bleControl.service;
                        if (service != null) {
                            service.scanLeDevice(false);
                            var nestedService = mainActivity.bleManager.service;
                            if (nestedService != null) {
                                nestedService.scanLeDevice(true);
                            }
                            // The panel is raised above its siblings and its alpha is set to 1, so
                            // it shows even if it was faded or covered.
                            mainActivity.mainView.blePairView.bringToFront();
                            mainActivity.mainView.blePairView.setVisibility(View.VISIBLE);
                            mainActivity.mainView.blePairView.setAlpha(1.0f);
                        }
                    }
                    return;
                }
                // This branch runs whenever the panel is not INVISIBLE, whether it is VISIBLE or
                // GONE.
                page.blePairView.setVisibility(View.INVISIBLE);
                var mainActivity2 = ((MainActivity) activity);
                // A scan resumes only when no last address is held, so a remembered link keeps the
                // scan off; a null panel also ends here.
                if (mainActivity2.mainView.blePairView == null || mainActivity2.systemData.lastAddress != null) {
                    return;
                }
                BleControl bleControl2 = mainActivity2.bleManager;
                if (bleControl2 != null) {
                    var service2 = bleControl2.service;
                    if (service2 != null) {
                        service2.scanLeDevice(true);
                        return;
                    }
                    return;
                }
                return;
            case 3: {
                Log.d("ZoneControlView", "onClick: buttonNext");
                // The frame is serialised by the codec and sent through the codec's own
                // appContext, not through the host passed to this listener.
                ProtocolCodec codec = ((MainActivity) activity).protocolHandler;
                Vector vector = codec.nextCmd.toBytes();
                ((MainActivity) codec.appContext).sendBleCommand(vector);
                return;
            }
            case 4: {
                Log.d("ZoneControlView", "onClick: buttonPrev");
                ProtocolCodec codec = ((MainActivity) activity).protocolHandler;
                Vector vector = codec.prevCmd.toBytes();
                ((MainActivity) codec.appContext).sendBleCommand(vector);
                return;
            }
            // Every type other than 0 to 4, negative values included, sends play/pause.
            default: {
                Log.d("ZoneControlView", "onClick: buttonPlayPause");
                ProtocolCodec codec = ((MainActivity) activity).protocolHandler;
                Vector vector = codec.playPauseCmd.toBytes();
                ((MainActivity) codec.appContext).sendBleCommand(vector);
                return;
            }
        }
    }
}
