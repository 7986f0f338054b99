/*
 * Holds the settings that decide how text is laid out: a TextPaint, a text direction heuristic, a
 * line-break strategy and a hyphenation frequency, either read from a PrecomputedText.Params or
 * passed in directly. equals, hashCode and toString read the paint's attributes afresh on each
 * call, so their results follow later changes to that paint. Which attributes count depends on the
 * running API level: the locale list from Android N on and a single locale before, with break
 * strategy and hyphenation compared in equals only from API 23.
 */
package compat;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public final class TextLayoutParams {
    /**
     * Read on every equals, hashCode and toString call rather than copied attribute by attribute
     * into fields.
     */
    public final TextPaint mPaint;

    public final TextDirectionHeuristic mTextDir;
    public final int mBreakStrategy;
    public final int mHyphenationFrequency;

    /**
     * Copies the four values out of params; the paint is whatever params returns.
     */
    public TextLayoutParams(PrecomputedText.Params params) {
        mPaint = params.getTextPaint();
        mTextDir = params.getTextDirection();
        mBreakStrategy = params.getBreakStrategy();
        mHyphenationFrequency = params.getHyphenationFrequency();
    }

    /**
     * Two instances are equal if their text would have the same layout and the same text direction.
     */
    @Override
    public final boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TextLayoutParams)) return false;
        TextLayoutParams other = (TextLayoutParams) o;
        // Below API 23, two instances that differ only in break strategy or hyphenation frequency
        // still compare equal.
        if (Build.VERSION.SDK_INT >= 23) {
            if (mBreakStrategy != other.mBreakStrategy
                    || mHyphenationFrequency != other.mHyphenationFrequency) {
                return false;
            }
        }

        // Size, scale, skew, letter spacing, font feature settings (null-safe through
        // TextUtils.equals), paint flags and elegant text height must all match.
        if (mPaint.getTextSize() != other.mPaint.getTextSize()
                || mPaint.getTextScaleX() != other.mPaint.getTextScaleX()
                || mPaint.getTextSkewX() != other.mPaint.getTextSkewX()
                || mPaint.getLetterSpacing() != other.mPaint.getLetterSpacing()
                || !TextUtils.equals(mPaint.getFontFeatureSettings(),
                other.mPaint.getFontFeatureSettings())
                || mPaint.getFlags() != other.mPaint.getFlags()
                || mPaint.isElegantTextHeight() != other.mPaint.isElegantTextHeight()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Objects.equals treats two null locale lists as equal.
            if (!Objects.equals(other.mPaint.getTextLocales(), mPaint.getTextLocales())) {
                return false;
            }
        } else {
            if (!mPaint.getTextLocale().equals(other.mPaint.getTextLocale())) {
                return false;
            }
        }
        // Two null typefaces count as equal; a null on only one side does not.
        if (mPaint.getTypeface() == null) {
            if (other.mPaint.getTypeface() != null) {
                return false;
            }
        } else {
            if (!mPaint.getTypeface().equals(other.mPaint.getTypeface())) {
                return false;
            }
        }
        // Directions are compared by reference, so two distinct heuristic objects with the same
        // behaviour are not equal.
        return mTextDir == other.mTextDir;
    }

    @Override
    public final int hashCode() {
        // Uses the locale list on API 24 and later and the single locale before, matching the
        // locale check in equals.
        if (Build.VERSION.SDK_INT >= 24) {
            return Objects.hash(mPaint.getTextSize(),
                    mPaint.getTextScaleX(), mPaint.getTextSkewX(), mPaint.getLetterSpacing(),
                    mPaint.getFlags(),
                    mPaint.getTextLocales(),
                    mPaint.getTypeface(), mPaint.isElegantTextHeight(), mTextDir, mBreakStrategy,
                    mHyphenationFrequency);
        } else {
            return Objects.hash(mPaint.getTextSize(),
                    mPaint.getTextScaleX(), mPaint.getTextSkewX(), mPaint.getLetterSpacing(),
                    mPaint.getFlags(),
                    mPaint.getTextLocale(),
                    mPaint.getTypeface(), mPaint.isElegantTextHeight(), mTextDir, mBreakStrategy,
                    mHyphenationFrequency);
        }
    }

    @Override
    public final String toString() {
        final StringBuilder difference = new StringBuilder("{");
        difference.append("textSize=").append(mPaint.getTextSize());
        difference.append(", textScaleX=").append(mPaint.getTextScaleX());
        difference.append(", textSkewX=").append(mPaint.getTextSkewX());
        // The SDK level is read once and reused for both version checks below.
        final int variationFontSupport = Build.VERSION.SDK_INT;
        difference.append(", letterSpacing=").append(mPaint.getLetterSpacing());
        difference.append(", elegantTextHeight=")
                .append(mPaint.isElegantTextHeight());
        if (variationFontSupport >= Build.VERSION_CODES.N) {
            difference.append(", textLocale=").append(mPaint.getTextLocales());
        } else {
            difference.append(", textLocale=").append(mPaint.getTextLocale());
        }
        difference.append(", typeface=").append(mPaint.getTypeface());
        // Font variation settings appear only from Android O and are printed here, though equals
        // and hashCode do not compare them.
        if (variationFontSupport >= Build.VERSION_CODES.O) {
            difference.append(", variationSettings=").append(mPaint.getFontVariationSettings());
        }
        difference.append(", textDir=").append(mTextDir);
        difference.append(", breakStrategy=").append(mBreakStrategy);
        difference.append(", hyphenationFrequency=").append(mHyphenationFrequency);
        difference.append("}");
        return difference.toString();
    }

    public TextLayoutParams(TextPaint textPaint, TextDirectionHeuristic textDir,
                            int breakStrategy, int hyphenationFrequency) {
        if (Build.VERSION.SDK_INT >= 29) {
            new PrecomputedText.Params.Builder(textPaint)
                    .setBreakStrategy(breakStrategy)
                    .setHyphenationFrequency(hyphenationFrequency)
                    .setTextDirection(textDir)
                    .build();
        }

        // The paint is kept by reference, so later changes to the caller's TextPaint change what
        // equals and hashCode report.
        this.mPaint = textPaint;
        this.mTextDir = textDir;
        this.mBreakStrategy = breakStrategy;
        this.mHyphenationFrequency = hyphenationFrequency;
    }
}
