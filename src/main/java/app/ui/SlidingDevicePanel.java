/*
 * Side panel showing scanned BLE devices in a ListView over a background image, under a title.
 * updateListItems merges each new batch of BleScanResult into the adapter's rows, each a HashMap
 * of a 1-based "index" string and a "scanResult", matching rows by device address and keeping the
 * selection when its row survives. onLayout places the children from the host's screen metrics,
 * and setVisibility is replaced by 500 ms horizontal slides, while makeHidden hides with no
 * animation. host must be a MainActivity, and host, background, title and deviceList must be
 * assigned before any layout or visibility change.
 */
package app.ui;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltavo.drbtm2.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public final class SlidingDevicePanel extends FrameLayout {
   public ControlHost host;

   public DeviceListAdapter adapter;
   public ImageView background;
   public ListView deviceList;
   public TextView title;

   /**
    * Calls the base setVisibility, bypassing the slide animation.
    */
   public void makeHidden() {
      super.setVisibility(INVISIBLE);
   }

   /**
    * The first call builds the adapter with rows numbered from 1 and nothing selected; later calls
    * update that adapter's rows in three passes and then notify it. With no deviceList the call
    * does nothing.
    */
   public void updateListItems(ArrayList results) {
      if (deviceList == null) {
         return;
      }

      if (adapter == null) {
         LayoutMetrics metrics = ((MainActivity) host).screenLayout;

         DeviceListAdapter newAdapter = new DeviceListAdapter();
         newAdapter.inflater = LayoutInflater.from(getContext());
         newAdapter.devices = new ArrayList<>();
         for (int resultIdx = 0; resultIdx < results.size(); resultIdx++) {
            BleScanResult scanResult = (BleScanResult) results.get(resultIdx);
            HashMap item = new HashMap<>();
            // Example: three results give rows "1", "2", "3". A row built here with a null device
            // lasts only until the next update, whose first pass drops it.
            item.put("index", Integer.toString(resultIdx + 1));
            item.put("scanResult", scanResult);
            newAdapter.devices.add(item);
         }
         newAdapter.sizes = metrics;
         newAdapter.selectedPosition = -1;
         newAdapter.pairView = this;
         adapter = newAdapter;
         deviceList.setAdapter(adapter);
      } else {
         ArrayList existingDevices = adapter.devices;
         if (existingDevices != null) {
            // remove missing devices
            for (int existingIdx = 0; existingIdx < adapter.devices.size(); existingIdx++) {
               HashMap deviceData = (HashMap) adapter.devices.get(existingIdx);

               Object result = deviceData.get("scanResult");
               if (result != null) {
                  // if a new results contains existing Device, do nothing
                  boolean foundMatchedDevice = false;

                  // A row whose own device is null never matches anything and is dropped.
                  for (int resultIdx = 0; resultIdx < results.size(); resultIdx++) {
                     BleScanResult scanResult = (BleScanResult) results.get(resultIdx);

                     if (((BleScanResult) result).device == null ||
                             scanResult.device == null) {
                        // nothing to compare
                        continue;
                     }
                     String scanAddress = ((BleScanResult) result).device.getAddress();
                     if (scanAddress.equalsIgnoreCase(scanResult.device.getAddress())) {
                        foundMatchedDevice = true;
                        // The row keeps its place and old number but now points at the fresh
                        // result.
                        deviceData.put("scanResult", scanResult);
                        break;
                     }
                  }

                  if (!foundMatchedDevice) {
                     adapter.devices.remove(deviceData);
                     // Stepping back one keeps the row that slid into this slot from being
                     // skipped.
                     existingIdx--;
                  }
               } else {
                  adapter.devices.remove(deviceData);
                  existingIdx--;
               }
            }

            // The rows the first pass kept come first and still carry their old numbers.
            int keptRows = adapter.devices.size();
            // Second pass: results not yet listed are appended, and a listed one just has its
            // entry replaced again. A repeated address within results matches the row appended for
            // its first copy, so it adds no second row.
            for (int resultIdx = 0; resultIdx < results.size(); resultIdx++) {
               BleScanResult scanResult = (BleScanResult) results.get(resultIdx);

               if (scanResult.device == null) {
                  continue;
               }
               Log.d("SlidingDevicePanel", "updateListItems: " + scanResult.device.getName());
               boolean foundMatchedDevice = false;

               // loop over existing device
               for (int existingIdx = 0; existingIdx < adapter.devices.size(); existingIdx++) {
                  HashMap<String, Object> deviceData = adapter.devices.get(existingIdx);


                  Object deviceInfo = deviceData.get("scanResult");
                  if (deviceInfo == null || ((BleScanResult) deviceInfo).device == null) {
                     continue;
                  }
                  String existingAddress = ((BleScanResult) deviceInfo).device.getAddress();
                  if (existingAddress.equalsIgnoreCase(scanResult.device.getAddress())) {
                     foundMatchedDevice = true;
                     deviceData.put("scanResult", scanResult);
                     break;
                  }
               }

               if (!foundMatchedDevice) {
                  HashMap current = new HashMap();
                  // Numbered from the current row count, so it can repeat a kept row's old number:
                  // with "1" and "3" kept, the new row gets "3".
                  String tmpData = Integer.toString(adapter.devices.size() + 1);
                  current.put("index", tmpData);
                  current.put("scanResult", scanResult);
                  adapter.devices.add(current);
               }
            }

            // reorder device list
            // Only a kept row can be the selected one; when it was dropped, nothing is selected (-1).
            int selected = adapter.selectedPosition;
            adapter.selectedPosition = -1;
            for (int existingIdx = 0; existingIdx < adapter.devices.size(); existingIdx++) {
               HashMap existingDevice = adapter.devices.get(existingIdx);
               // index still holds the pre-update 1-based number while selectedPosition is
               // 0-based, hence the comparison with selected + 1.
               int curIdx = Integer.parseInt(Objects.requireNonNull((String) existingDevice.get("index")));

               // The keptRows bound skips appended rows whose number may equal the old one.
               // Example: rows "1","2","3" with position 2 selected; "2" drops, "1","3" are kept
               // and a new row "3" is appended, so position 1 becomes selected and the new row is
               // not.
               if (existingIdx < keptRows && curIdx == selected + 1) {
                  adapter.selectedPosition = existingIdx;
               }
               // Every row is renumbered 1..n in list order.
               existingDevice.put("index", Integer.toString(existingIdx + 1));
            }
         }
         adapter.notifyDataSetChanged();
      }
      // The threshold counts the incoming results, not the rows now in the adapter.
      if (results.size() > 6) {
         deviceList.setScrollBarFadeDuration(0);
      } else {
         deviceList.setScrollBarFadeDuration(1000);
      }
   }

   @Override
   public void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);

      if (!changed) {
         // no anything to update
         return;
      }

      MainActivity m = (MainActivity) host;
      LayoutMetrics metrics = m.screenLayout;

      // background image
      ImageView horizontalSlidePanelBackground = background;
      FrameLayout.LayoutParams params = (LayoutParams) horizontalSlidePanelBackground.getLayoutParams();
      // The background covers the whole panel from its top-left corner.
      params.width = right - left;
      params.height = bottom - top;
      params.leftMargin = 0;
      params.topMargin = 0;
      horizontalSlidePanelBackground.requestLayout();

      // Title
      TextView tv = title;
      // Size is in raw pixels: a base of 120 times the screen fontCo.
      tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 120 * metrics.fontCo);
      LayoutParams lp = (LayoutParams) tv.getLayoutParams();

      ItemLayout item = metrics.itemLayout;

      // The title takes itemLayout.thumbBounds and the list takes itemLayout.padding, both used as
      // margins and sizes inside this panel.
      lp.width = item.thumbBounds.width();
      lp.height = item.thumbBounds.height();

      lp.leftMargin = item.thumbBounds.left;
      lp.topMargin = item.thumbBounds.top;

      // device list
      ListView dl = deviceList;
      lp = (LayoutParams) dl.getLayoutParams();

      lp.width = item.padding.width();
      lp.height = item.padding.height();


      lp.leftMargin = item.padding.left;
      lp.topMargin = item.padding.top;

      // Divider height is item.scale truncated to whole pixels.
      dl.setDividerHeight((int) item.scale);

      if (adapter != null) {
         // Invalidated so the list rebuilds its rows after the resize.
         adapter.notifyDataSetInvalidated();
      }
   }

   /**
    * Only VISIBLE and INVISIBLE act; GONE and any other value are ignored.
    */
   @Override
   public void setVisibility(int visibility) {
      MainActivity m = (MainActivity) host;
      LayoutMetrics metrics = m.screenLayout;

      if (visibility == VISIBLE) {
         // Slides in from fullScreenWidth to rest over 500 ms, and fillAfter keeps the end position.
         // super.setVisibility(VISIBLE) runs right away so the slide is seen.
         TranslateAnimation translate = new TranslateAnimation(metrics.fullScreenWidth,
                 0f,
                 0f,
                 0f);

         translate.setDuration(500);
         translate.setFillEnabled(true);
         translate.setFillAfter(true);
         translate.setAnimationListener(new AnimationEndHandler(this, 0));

         startAnimation(translate);
         super.setVisibility(VISIBLE);
      }

      // The view itself is not hidden here: it stays VISIBLE while sliding, fillAfter holds it at
      // fullScreenWidth, and the end is left to the handler built with 1.
      if (visibility == INVISIBLE) {
         TranslateAnimation translate = new TranslateAnimation(0,
                 metrics.fullScreenWidth,
                 0f,
                 0f);

         translate.setDuration(500);
         translate.setFillEnabled(true);
         translate.setFillAfter(true);
         translate.setAnimationListener(new AnimationEndHandler(this, 1));

         startAnimation(translate);
      }
   }

   /**
    * Children and host are assigned from outside after construction.
    */
   public SlidingDevicePanel(Context context) {
      super(context);
   }
}
