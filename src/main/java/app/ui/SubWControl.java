/*
 * Maps the head unit's subwoofer code to an enum value; fromCode never fails on a non-null code,
 * since every code but 0 gives unKnown.
 */
package app.ui;

/**
 * Subwoofer control setting. Each value carries the code the head unit uses; fromCode maps a code
 * back to a value.
 */
public enum SubWControl {
    SubWControl_OFF(0),
    SubWControl_unKnown(0xff);
    public final Integer code;
    SubWControl(Integer code) {
        this.code = code;
    }
    /**
     * Any code other than 0 gives SubWControl_unKnown.
     */
    public static SubWControl fromCode(Integer code) {
        // A null code throws NullPointerException when it is unboxed for the switch.
        switch (code) {
            case 0:
                return SubWControl_OFF;
            default:
                return SubWControl_unKnown;
        }
    }
}
