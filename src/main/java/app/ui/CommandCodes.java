/*
 * Turns a command index into the 16-bit code that frames carry, and formats both for messages;
 * codeOf is a pure lookup with no state.
 */
package app.ui;

import java.util.Locale;

/**
 * Command indices and their 16-bit codes. An odd index 1..71 is a plain command; the even index
 * after it is the same command with bit 15 set. 73..76 are the codes 0xFFFC..0xFFFF. This is the
 * inverse of the code switch in MainActivity.bleReceivedData.
 */
public final class CommandCodes {

    /** The codes of the odd indices 1, 3, 5, ..., 71. */
    public static final int[] PLAIN_CODES = {
            0x0101, 0x0102, 0x0103, 0x0104,
            0x0203, 0x0204, 0x0205, 0x0206, 0x0207,
            0x0301, 0x0302, 0x0304, 0x0305, 0x030D, 0x030E, 0x030F,
            0x0401, 0x0403, 0x0404, 0x0405, 0x0406, 0x0407, 0x0408,
            0x0501, 0x0502, 0x0503, 0x0504, 0x0505, 0x0506, 0x0507, 0x0508,
            0x0601,
            0x0801, 0x0802, 0x0803, 0x0804};

    private CommandCodes() {
    }

    /**
     * The code of a command index, 0 for an index outside 1..76.
     */
    public static int codeOf(int index) {
        // Checked first because 73..76 lie past the 72 indices the table covers; index 75 gives
        // 0xFFFC + 2 = 0xFFFE.
        if (index >= 73 && index <= 76) {
            return 0xFFFC + index - 73;
        }
        // The table holds 36 codes, so indices 1..72 are valid here; 0 and 77 both give 0.
        if (index < 1 || index > 2 * PLAIN_CODES.length) {
            return 0;
        }
        // Odd and even neighbours share a slot: 45 and 46 both read slot 22, 0x0408, and 46 sets
        // bit 15 to give 0x8408.
        int code = PLAIN_CODES[(index - 1) / 2];
        return index % 2 == 0 ? code | 0x8000 : code;
    }

    /**
     * A label for logs and error toasts: the index and its code.
     */
    public static String label(int index) {
        // Locale.ROOT keeps the digits ASCII whatever the device locale; label(45) is "cmd 45
        // (0x0408)".
        return String.format(Locale.ROOT, "cmd %d (0x%04X)", index, codeOf(index));
    }
}
