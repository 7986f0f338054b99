/*
 * Range check with no state: indexOf passes 1 to LAST through unchanged and turns everything else,
 * negatives included, into 0.
 */
package util;

/**
 * Maps a command index (see app.ui.CommandCodes) to the case label that
 * MainActivity.bleReceivedData switches on: the index itself for 1..76, 0 for anything else.
 */
public final class CommandIndex {
    public static final int LAST = 76;

    private CommandIndex() {
    }

    public static int indexOf(int index) {
        return index >= 1 && index <= LAST ? index : 0;
    }
}
