package app.ui;

/**
 * The activity that BleControl reports to; MainActivity is the only one.
 */
public interface ActivityRef {
}
