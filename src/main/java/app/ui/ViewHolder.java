package app.ui;

import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The views of one device row, stored as the row's tag. statusView's tag holds the row's
 * BleScanResult.
 */
public final class ViewHolder {
    public TextView nameView;
    public TextView statusView;
    public ImageButton disconnectButton;
}
