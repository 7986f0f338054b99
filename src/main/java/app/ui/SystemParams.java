/*
 * Mutable holder with no logic: the three support flags start false and the limits start at the
 * values below until the limits answer overwrites them.
 */
package app.ui;

/**
 * Limits the head unit reports in its answer to command index 1 (ProtocolCodec.parseSysPara),
 * used to clamp the values of its audio answer. Until that answer arrives they hold the defaults
 * parseSysPara falls back to.
 */
public final class SystemParams {
    public boolean isModeISDBExist;
    public boolean zone1Supported;
    public boolean zone2Supported;
    public Integer maxVolume = 50;
    public Integer defaultVolume = 50;
    public Integer maxAuxLevel = 50;
    public Integer maxSubwooferLevel = 20;
    public Integer maxToneLevel = 14;
    public Integer maxBalance = 14;
    public Integer maxExtraLevel = 50;
}
