/*
 * Mutable holder with no logic that carries the measured screen and the scaled rectangles from
 * MainActivity to the views; nothing here computes or checks a value. Every field starts at 0 or
 * null, so a view that reads it before onCreate has filled it sees nulls. homeLayout bundles the
 * home area with rows placed relative to it, and ledHolder keeps one rectangle under an id.
 */
package app.ui;

import android.graphics.Rect;

import base.RectHolder;
import widget.RectGroup;

/**
 * Screen rectangles that MainActivity.onCreate computes from the 2160x3840 design, read by the
 * views when they lay out their children.
 */
public final class LayoutMetrics {
    /**
     * Bar heights are whole pixels, unlike the float sizes below.
     */
    public int statusBarHeight;
    public int navigationBarHeight;
    public float fullScreenWidth;
    public float fullScreenHeight;
    public float scale;
    public float leftMargin;
    public float rightMargin;
    public float topMargin;
    public float bottomMargin;
    public float fontCo;
    public Rect topBarRect;
    public Rect bottomBarRect;
    public Rect backgroundRect;
    public ItemLayout itemLayout;
    public Rect titleRect;
    public Rect settingRect;
    public Rect centerButtonRect;
    public Rect funcButtonRect;
    public Rect backRect;
    public Rect functionRect;
    public Rect bottomFunction1Rect;
    public Rect bottomFunction2Rect;
    public Rect bottomFunction3Rect;
    public Rect button1Rect;
    public Rect button2Rect;
    public Rect phoneVolumeRect;
    public Rect carVolumeRect;
    public Rect phoneVolumeDownRect;
    public Rect phoneVolumeUpRect;
    public Rect carVolumeDownRect;
    public Rect carVolumeUpRect;
    public Rect ledTitleRect;
    public RectHolder ledHolder;
    public Rect circleRect;
    public Rect playIndicatorRect;
    public Rect logoRect;
    public Rect throttleRect;
    public Rect gearRect;
    public Rect carLogoRect;
    public Rect powerButtonRect;
    /**
     * Its rows need area's origin added to give screen positions.
     */
    public RectGroup homeLayout;
}
