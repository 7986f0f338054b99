package app.ui;

import eq.EqPresetBands;

/**
 * Audio state of the head unit. The boxed Integer fields stay null until set, so check them
 * before unboxing. The boolean flags start false.
 */
public final class SettingsHolder {

    public EqPresetBands userEq;

    public Integer masterVolume;

    public Integer masterFader;

    public Integer masterBalance;

    public Integer masterBass;

    public Integer masterTreble;

    public Integer zone1Volume;

    public Integer subWVolume;

    public Integer auxVolume;

    public Integer extraVolume;

    public Integer zone1Bass;

    public boolean masterMute;

    public Integer zone1Treble;

    public Integer zone1Balance;

    public boolean beep;

    public boolean loud;

    public boolean zone1Mute;

    public boolean zone2Mute;

    public SubWControl subWControl;

    public EqPreset masterEq;

    public EqPreset zone1Eq;

    public EqPresetBands popEq;

    public EqPresetBands classicEq;

    public EqPresetBands rockEq;

    public EqPresetBands jazzEq;

    public EqPresetBands beatEq;

    public EqPresetBands flatEq;
}
