/*
 * Feeds a ListView with one row per scanned device, sized from LayoutMetrics. On each call,
 * getView builds a new ViewHolder, stores it as the row's tag, and puts the row's BleScanResult on
 * the status view for DisconnectClickListener to read back. A connected device shows red text, the
 * Connected status and a disabled row; any other device shows white text and UnConnected. Each
 * row's button gets a listener bound to that row's position, and the listener shares
 * selectedPosition and pairView with the adapter.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veltavo.drbtm2.R;


import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each element of devices is a HashMap whose "scanResult" key holds a BleScanResult or null.
 */
public final class DeviceListAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public ArrayList<HashMap<String, Object>> devices;
    /**
     * Supplies the row, name, status and button rectangles and the font factor. It must be set
     * before the first getView.
     */
    public LayoutMetrics sizes;
    /**
     * Position of the row whose button was tapped last, written by DisconnectClickListener. It can
     * be out of range, so readers bounds-check it.
     */
    public int selectedPosition;
    /**
     * The click listener reaches the host activity through this panel.
     */
    public SlidingDevicePanel pairView;
    
    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an out-of-range position, and also when an entry has no scanResult.
        return position >= devices.size() || position < 0 ? null : ((HashMap) devices.get(position)).get("scanResult");
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // A recycled row is reused, but its holder, listener, colors and texts are all set again,
        // so nothing from the old position survives.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.blepair_item, parent, false);
        }
        ViewHolder holder = new ViewHolder();
        holder.nameView = (TextView) convertView.findViewById(R.id.blepair_item_name);
        holder.nameView.setGravity(Gravity.START|Gravity.FILL_VERTICAL);
        holder.disconnectButton = (ImageButton) convertView.findViewById(R.id.blepair_item_disconnect);
        // parent must be a ListView, because the listener casts it to one on click.
        holder.disconnectButton.setOnClickListener(new DisconnectClickListener(this, position, parent));
        holder.statusView = (TextView) convertView.findViewById(R.id.blepair_item_status);
        holder.statusView.setGravity(Gravity.END|Gravity.FILL_VERTICAL);
        holder.statusView.setTextColor(Color.GRAY);
        final Context context = convertView.getContext();
        Drawable background = context.getDrawable(R.drawable.blepair_listitem_background_selector);
        convertView.setBackground(background);
        
        convertView.setTag(holder);
        // A null scanResult gives an empty name and the unconnected look.
        BleScanResult scanResult = ((BleScanResult) ((HashMap) DeviceListAdapter.this.devices.get(position)).get("scanResult"));
        holder.statusView.setTag(scanResult);
        String Name = "";
        
        if (scanResult != null) {
            Name = scanResult.name;
        }
        holder.nameView.setText(Name);
        if (scanResult != null && scanResult.connected) {
            final int red = Color.RED;
            holder.nameView.setTextColor(red);
            holder.statusView.setTextColor(red);
            holder.statusView.setText(R.string.Connected);
            holder.disconnectButton.setBackground(convertView.getContext().getDrawable(R.drawable.ble_disconnect_icon_selector));
            // Only the row is disabled. The button keeps its listener, so tapping it still opens
            // the disconnect dialog.
            convertView.setEnabled(false);
        } else {
            final int white = Color.WHITE;
            holder.nameView.setTextColor(white);
            holder.statusView.setTextColor(white);
            holder.statusView.setText(R.string.UnConnected);
            holder.disconnectButton.setBackground(convertView.getContext().getDrawable(R.drawable.ble_connected_icon_selector));
            convertView.setEnabled(true);
        }
        
        // The cast relies on rows having AbsListView.LayoutParams, which inflating with the list
        // as parent and false supplies.
        AbsListView.LayoutParams layoutParam = (AbsListView.LayoutParams) convertView.getLayoutParams();
        layoutParam.width = sizes.itemLayout.itemBounds.width();
        layoutParam.height = sizes.itemLayout.itemBounds.height();
        
        // Text sizes are raw pixels: 80 and 60 times fontCo. With fontCo 0.5, that gives 40
        // px and 30 px.
        holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (80f) * sizes.fontCo);
        // Children are placed by their left and top margins inside the row's FrameLayout, using
        // the rectangles' corners and sizes.
        FrameLayout.LayoutParams layoutParam2 = (FrameLayout.LayoutParams) holder.nameView.getLayoutParams();
        layoutParam2.width = sizes.itemLayout.nameBounds.width();
        layoutParam2.height = sizes.itemLayout.nameBounds.height();
        layoutParam2.leftMargin = sizes.itemLayout.nameBounds.left;
        layoutParam2.topMargin = sizes.itemLayout.nameBounds.top;
        holder.statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (60f) * sizes.fontCo);
        layoutParam2 = (FrameLayout.LayoutParams) holder.statusView.getLayoutParams();
        layoutParam2.width = sizes.itemLayout.statusBounds.width();
        layoutParam2.height = sizes.itemLayout.statusBounds.height();
        layoutParam2.leftMargin = sizes.itemLayout.statusBounds.left;
        layoutParam2.topMargin = sizes.itemLayout.statusBounds.top;
        
        FrameLayout.LayoutParams layoutParam3 = (FrameLayout.LayoutParams) holder.disconnectButton.getLayoutParams();
        layoutParam3.width = sizes.itemLayout.buttonBounds.width();
        layoutParam3.height = sizes.itemLayout.buttonBounds.height();
        layoutParam3.leftMargin = sizes.itemLayout.buttonBounds.left;
        layoutParam3.topMargin = sizes.itemLayout.buttonBounds.top;
        
        
        return convertView;
    }
}
