/*
 * Drives MainActivity under Robolectric the way a user would. start builds and sets up the
 * activity. After each step that posts work (a tap or a dialog answer), settle runs the main
 * looper forward two seconds of virtual time, so posted callbacks, including those HeadUnit posts,
 * have run before the test checks anything. The row helpers read the pair panel's ListView and
 * match rows by the text of their name TextView. codes turns the frames a HeadUnit received into
 * their command codes.
 */
package com.veltavo.drbtm2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import headunit.HeadUnit;

/** What the tests do as a user does it: start the app, wait, tap, answer dialogs. */
public final class Ui {
    private Ui() {
    }

    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Lets two seconds pass on the main looper, long enough for the animations and a sync. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public static View row(MainActivity activity, String name) {
        ListView list = activity.mainView.blePairView.deviceList;
        // getChildCount counts only the rows laid out on screen, not every adapter item, so a
        // device scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.blepair_item_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        // No row has that name; status, tapRow and connect then throw NullPointerException.
        return null;
    }

    public static String status(MainActivity activity, String name) {
        return ((TextView) row(activity, name).findViewById(R.id.blepair_item_status)).getText().toString();
    }

    public static List<String> names(MainActivity activity) {
        ListView list = activity.mainView.blePairView.deviceList;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.blepair_item_name)).getText().toString());
        }
        return names;
    }

    /** Taps the button of a device's row in the pair panel, showing the panel first. */
    public static void tapRow(MainActivity activity, String name) {
        if (activity.mainView.blePairView.getVisibility() != View.VISIBLE) {
            activity.mainView.phoneButton.performClick();
            settle();
        }
        // The same blepair_item_disconnect view is tapped whether the row is linked or not, which
        // is how connect starts a link.
        row(activity, name).findViewById(R.id.blepair_item_disconnect).performClick();
        settle();
    }

    public static void connect(MainActivity activity, HeadUnit unit) {
        tapRow(activity, unit.name);
    }

    public static String dialogMessage() {
        // Reads the dialog shown most recently, even if it was already answered; with none shown
        // the call fails.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    public static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        settle();
    }

    public static void yes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    public static void no() {
        answer(DialogInterface.BUTTON_NEGATIVE);
    }

    /** The command codes of the frames the unit received, from the given one on. */
    public static List<Integer> codes(HeadUnit unit, int from) {
        List<Integer> codes = new ArrayList<>();
        // from is an index into received, so a test that reads unit.received.size() before an
        // action gets only that action's frames; a from larger than the size throws.
        for (byte[] frame : unit.received.subList(from, unit.received.size())) {
            // Bytes 3 and 4 form the code high byte first, so 0x04 and 0x08 give 0x0408; the &
            // 0xff stops a byte such as 0xA0 from sign-extending into the high bits.
            codes.add(((frame[3] & 0xff) << 8) | (frame[4] & 0xff));
        }
        return codes;
    }
}
