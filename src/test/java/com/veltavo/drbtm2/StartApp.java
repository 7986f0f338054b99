/*
 * The unit's address and name and the PNG path can be set through the system properties
 * headunit.address, headunit.name and screen.png; it asserts nothing and only prints for a person
 * to read.
 */
package com.veltavo.drbtm2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import headunit.HeadUnit;

/**
 * Starts the app as a user would, on Robolectric: the host turns Bluetooth and location on,
 * grants the permissions and binds BleService; the head unit stand-in is switched on. It prints
 * each visible view with its text and bounds and writes a PNG of the screen. Run it with
 * mvn -q test -Dtest=StartApp; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AndroidHost.prepare();
        new HeadUnit(System.getProperty("headunit.address", "00:11:22:33:44:55"),
                System.getProperty("headunit.name", "CarAudio")).powerOn();
        // setup takes the activity through create, start and resume, so the window is laid out
        // before it is measured and drawn.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidHost.idle();
        for (app.ui.BleScanResult found : activity.bleManager.service.scanResults) {
            System.out.println("found in the scan: " + found.name + " " + found.device.getAddress());
        }
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // The bitmap matches the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory; the absolute form is printed so
        // the file can be found.
        File png = new File(System.getProperty("screen.png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }

    /**
     * Walks the tree depth first, adding two spaces of indent per level; a view that is not
     * VISIBLE is skipped together with all its children.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Rect bounds = new Rect();
        // Bounds are in window coordinates, limited to the part of the view that is visible.
        view.getGlobalVisibleRect(bounds);
        // Only TextView and its subclasses, such as buttons, get their text shown in quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text + " " + bounds.toShortString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
