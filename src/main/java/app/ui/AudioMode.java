/*
 * Lists the audio sources the device can report, each with a fixed wire code; codes run 0 to 16
 * and then jump to 32 for MODE_RearCamera.
 */
package app.ui;

public enum AudioMode {
    MODE_Unknown(0),
    MODE_RADIO(1),
    MODE_USB(2),
    MODE_SD(3),
    MODE_MUSIC(4),
    MODE_VIDEO(5),
    MODE_PICTURE(6),
    MODE_BTAUDIO(7),
    MODE_AUXIN(8),
    MODE_AUX2(9),
    MODE_AVIN(10),
    MODE_PHONELINK(11),
    MODE_DAB(12),
    MODE_GPS(13),
    MODE_DVD(14),
    MODE_FRONTCAMERA(15),
    MODE_ISDB(16),
    MODE_RearCamera(32);


    /**
     * Sent as one byte after masking with 255, so MODE_BTAUDIO goes out as 0x07.
     */
    public final Integer code;

    AudioMode(Integer code) {
        this.code = code;
    }
}
