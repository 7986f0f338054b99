package app.ui;

/**
 * The context that ProtocolCodec sends its frames through; MainActivity is the only one.
 */
public interface AppContext {
}
