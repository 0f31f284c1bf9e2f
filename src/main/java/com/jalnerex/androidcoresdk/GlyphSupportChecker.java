package com.jalnerex.androidcoresdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class GlyphSupportChecker {

    private final TextPaint paint = new TextPaint();
    private final float charWidth;
    private final float missingGlyphWidth;
    private final int[] missingGlyphPixels;

    private final Bitmap bitmap;
    private final Canvas canvas;
    private final int[] renderedPixels;

    /**
     * Create a GlyphSupportChecker
     */
    public GlyphSupportChecker() {
        paint.setTextSize(10);
        paint.setColor(Color.WHITE);

        // 10x10 gives 100 pixels, matching both pixel arrays and the 10-column stride used in
        // renderToPixels.
        bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        renderedPixels = new int[100];

        // The width of "m" sets the limit for the multi-code-point width check.
        charWidth = paint.measureText("m");

        missingGlyphWidth = paint.measureText("\uFFFE");

        missingGlyphPixels = new int[100];
        renderToPixels("\uFFFE", missingGlyphPixels);
    }

    /**
     * Returns true if the given string is a single glyph (or character) or a
     * known sequence of glyphs that is already integrated into the font, and
     * can thus be rendered.
     *
     * @param str The string that may be rendered
     * @return True if the given string is already available in font
     * @throws IllegalArgumentException if the string is empty or null.
     */
    public boolean isRenderable(String str) {
        Preconditions.checkArgument(!TextUtils.isEmpty(str));

        final float width = paint.measureText(str);

        if (width == 0f) {
            // nothing is drawn for this string
            return false;
        }

        // A multi-code-point sequence wider than two "m" widths is treated as drawn as separate
        // glyphs rather than one.
        if (str.codePointCount(0, str.length()) > 1 && width > 2 * charWidth) {
            return false;
        }

        if (str.codePointCount(0, str.length()) > 1) {
            // check width (in case EMOJI is made from two known JAVA character combinations)
            float sumCharacterWidth = 0;
            for (int j = 0; j < str.length(); ) {
                final int codePoint = str.codePointAt(j);
                final int charCount = Character.charCount(codePoint);
                final String s = str.substring(j, j + charCount);
                sumCharacterWidth = sumCharacterWidth + paint.measureText(s, 0, charCount);
                j += Character.charCount(codePoint);
            }
            // A sequence the font joins into one glyph renders narrower than its parts drawn side
            // by side. Equal or greater width means no join.
            if (width >= sumCharacterWidth) {
                // should be less than combined EMOJI width.
                return false;
            }
        }

        // Only strings exactly as wide as the missing glyph need the pixel comparison.
        if (width != missingGlyphWidth) {
            // if width of string is not the width of missing glyph, it is rendered.
            return true;
        }

        try {

            renderToPixels(str, renderedPixels);

            if (Arrays.equals(renderedPixels, missingGlyphPixels)) {
                // rendered pixels match the missing glyph, it is not rendered.
                return false;
            }
        } catch (NullPointerException ex) {
        }

        return true;
    }

    private void renderToPixels(String str, int[] inputPixels) {
        // Clearing to black first keeps pixels from an earlier render out of this comparison; text
        // is drawn white.
        canvas.drawColor(Color.BLACK);
        final StaticLayout layout = new StaticLayout(
                str,
                new TextPaint(paint),
                10,
                Layout.Alignment.ALIGN_NORMAL,
                1f,
                0f,
                false);
        layout.draw(canvas);
        // Reads all 100 pixels with row stride 10, so the target array must hold at least 100
        // ints.
        bitmap.getPixels(inputPixels, 0, 10, 0, 0, 10, 10);
    }
}
