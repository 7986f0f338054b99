/*
 * Checks two small library helpers on Robolectric: that TextLayoutParams equality compares the
 * paint's settings, text direction and break strategy rather than object identity, and that
 * DefaultFactory hands out a new PlatformThreadLocalRandom on every call and attaches suppressed
 * exceptions to a cause. A static helper builds each parameter object from its own TextPaint, so
 * no comparison can pass just because two objects share one paint.
 */
package com.veltavo.drbtm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import compat.TextLayoutParams;
import kotlin.random.jdk8.PlatformThreadLocalRandom;
import factory.DefaultFactory;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Each call makes a new TextPaint, so two calls with the same size and typeface give
     * equal-valued but distinct paints. Only size and typeface vary; left-to-right direction,
     * simple breaking and no hyphenation are fixed.
     */
    private static TextLayoutParams params(float size, Typeface typeface) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(size);
        paint.setTypeface(typeface);
        return new TextLayoutParams(paint, TextDirectionHeuristics.LTR, Layout.BREAK_STRATEGY_SIMPLE,
                Layout.HYPHENATION_FREQUENCY_NONE);
    }

    @Test
    public void textLayoutParamsCompareThePaintNotItsIdentity() {
        TextLayoutParams a = params(12f, null);
        TextLayoutParams b = params(12f, null);
        assertEquals(a, b);
        // Equal objects must also hash alike, or equal keys would be missed in hash maps.
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, params(13f, null));
        // one null typeface never equals a typeface
        assertNotEquals(a, params(12f, Typeface.DEFAULT_BOLD));
        // Compared the other way round too, so the null typeface is tested on both sides of
        // equals.
        assertNotEquals(params(12f, Typeface.DEFAULT_BOLD), a);
        // Reuses a's own paint and settings so only the text direction differs.
        assertNotEquals(a, new TextLayoutParams(a.mPaint, TextDirectionHeuristics.RTL, a.mBreakStrategy,
                a.mHyphenationFrequency));
        assertNotEquals(a, new TextLayoutParams(a.mPaint, a.mTextDir, Layout.BREAK_STRATEGY_HIGH_QUALITY,
                a.mHyphenationFrequency));
    }

    @Test
    public void defaultFactoryGivesAFreshSourceAndAttachesSuppressedExceptions() {
        DefaultFactory factory = new DefaultFactory();
        assertTrue(factory.defaultPlatformRandom() instanceof PlatformThreadLocalRandom);
        assertNotSame(factory.defaultPlatformRandom(), factory.defaultPlatformRandom());

        Exception cause = new Exception("cause");
        Exception other = new Exception("other");
        factory.addSuppressed(cause, other);
        assertArrayEquals(new Throwable[] {other}, cause.getSuppressed());
        // A null suppressed exception must throw NullPointerException rather than be stored.
        assertThrows(NullPointerException.class, () -> factory.addSuppressed(cause, null));
    }
}
