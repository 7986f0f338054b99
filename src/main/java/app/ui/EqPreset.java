/*
 * Maps equalizer preset codes 0 to 6 to named presets, with EQ_Unknown (0xff) for anything else,
 * and gives each preset a display name.
 */
package app.ui;

public enum EqPreset {
    EQ_USER(0),
    EQ_POP(1),
    EQ_CLASSIC(2),
    EQ_ROCK(3),
    EQ_JAZZ(4),
    EQ_BEAT(5),
    EQ_FLAT(6),
    EQ_Unknown(0xff);
    public final Integer code;
    EqPreset(Integer code) {
        this.code = code;
    }
    /**
     * Unknown codes, including 0xff itself, fall to EQ_Unknown. A null code throws
     * NullPointerException when the switch unboxes it.
     */
    public static EqPreset fromCode(Integer code) {
        switch (code) {
            case 0:
                return EQ_USER;
            case 1:
                return EQ_POP;
            case 2:
                return EQ_CLASSIC;
            case 3:
                return EQ_ROCK;
            case 4:
                return EQ_JAZZ;
            case 5:
                return EQ_BEAT;
            case 6:
                return  EQ_FLAT;
            default:
                return EQ_Unknown;
        }
    }
    @Override
    public final String toString() {
        switch (this) {
            case EQ_USER:
                return "User";
            case EQ_Unknown:
                return super.toString();
            case EQ_POP:
                return "Pop";
            case EQ_CLASSIC:
                return "Classic";
            case EQ_ROCK:
                return "Rock";
            case EQ_JAZZ:
                return "Jazz";
            case EQ_BEAT:
                return "Beat";
            case EQ_FLAT:
                return "Flat";
        }
        return super.toString();
    }
}
