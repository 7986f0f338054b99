package app.ui;

import i.a0_2;

/**
 * Plain holder of layout settings. The boxed Integer fields stay null until set, so check them
 * before unboxing. The boolean flags start false.
 */
public final class SettingsHolder {

    public a0_2 headerSlot;

    public Integer minLines;

    public Integer maxLines;

    public Integer width;

    public Integer height;

    public Integer marginStart;

    public Integer marginEnd;

    public Integer marginTop;

    public Integer marginBottom;

    public Integer radius;

    public Integer elevation;

    public boolean focusable;

    public Integer columns;

    public Integer gravity;

    public boolean clickable;

    public boolean selected;

    public boolean enabled;

    public boolean visible;

    public ProfileData profile;

    public EqPreset primaryState;

    public EqPreset secondaryState;

    public a0_2 bodySlot;

    public a0_2 leftSlot;

    public a0_2 rightSlot;

    public a0_2 footerSlot;

    public a0_2 overlaySlot;

    public a0_2 anchor;
}
