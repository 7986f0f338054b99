/*
 * Click handler for ZoneControlView; mode picks which panel a click changes. Mode 0 flips the zone
 * volume panel between visible and invisible on each click. Any other mode sets the LED panel from
 * the LED button's checked state as read during the click. Both paths hide with INVISIBLE rather
 * than GONE, so the hidden panel keeps its layout space.
 */
package app.ui;

import android.util.Log;
import android.view.View;

public final class VisibilityClickListener implements View.OnClickListener {
    public final int mode;
    public final ZoneControlView screen;

    public VisibilityClickListener(ZoneControlView screen, int mode) {
        this.mode = mode;
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                {
                    Log.d("ZoneControlView", "onClick: btnVolume1");
                    // toggle the volume panel between visible and invisible
                    int visibility = screen.zoneVolumePanel.getVisibility();
                    VolumeBarView volumePanel = screen.zoneVolumePanel;
                    // Only VISIBLE counts as shown; a panel that is GONE is made VISIBLE by the
                    // next click.
                    if (visibility == View.VISIBLE) {
                        volumePanel.setVisibility(View.INVISIBLE);
                    } else {
                        volumePanel.setVisibility(View.VISIBLE);
                    }
                    return;
                }
            default:
                {
                    Log.d("ZoneControlView", "onClick: ");
                    // show the detail panel only while the switch is checked
                    boolean checked = screen.ledButton.isChecked();
                    ControlPanel detailPanel = screen.ledPanel;
                    if (!checked) {
                        detailPanel.setVisibility(View.INVISIBLE);
                    } else {
                        detailPanel.setVisibility(View.VISIBLE);
                    }
                    return;
                }
        }
    }
}
