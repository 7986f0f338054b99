/*
 * Plain holder with no logic: the Integer limits stay null and the flags false until
 * MainActivity.onCreate writes them, and every reader uses the fields directly.
 */
package app.ui;

/**
 * Limits and link state of the connection, set in MainActivity.onCreate. The dial, the bass and
 * treble bars and the volume and audio answers are checked against these limits.
 */
public final class BleConnection {
    public boolean extendedVolume;
    public boolean connected;
    public Integer maxVolume;
    public Integer maxZoneVolume;
    public Integer maxSubVolume;
    public Integer maxExtraVolume;
    public Integer maxTone;
    public Integer maxBalance;
    public Integer maxBand;
    public boolean ready;
}
