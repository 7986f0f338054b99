package app.ui;

/**
 * The screen that owns the controls. MainActivity is the only one, and the views cast to it.
 */
public interface ControlHost {
}
