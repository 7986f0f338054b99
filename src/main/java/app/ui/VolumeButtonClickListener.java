/*
 * Routes a volume-bar button click to the host's main view: id 0 cycles zone 2 and any other id
 * cycles zone 3, then system parameters and volume are refreshed and the zone volume panel is set
 * invisible.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import com.veltavo.drbtm2.MainActivity;

public final class VolumeButtonClickListener implements View.OnClickListener {
   public final int id;
   public final ControlHost host;

   public VolumeButtonClickListener(ControlHost host, int id) {
      this.id = id;
      this.host = host;
   }

   @Override
   public void onClick(View v) {

      ZoneControlView activity;

      switch (this.id) {
         case 0:
            Log.d("VolumeBarView", "onClick: btnVolume2");
            // host must be a MainActivity, or the cast throws.
            activity = ((MainActivity) this.host).mainView;
            activity.cycleZone(2);
            break;
         default:
            Log.d("VolumeBarView", "onClick: btnVolume3");
            activity = (((MainActivity) this.host).mainView);
            activity.cycleZone(3);
            break;
      }

      activity.updateSystemParams();
      activity.updateVolume();
      activity.zoneVolumePanel.setVisibility(View.INVISIBLE);
   }
}
