/*
 * Picks a readable foreground colour for a background.
 */
package app.common.util;

import android.graphics.Color;

public class ColorUtils {
    /**
     * WHITE for text or icons on a dark background colour, BLACK on a light one.
     */
    public static int getContrastColor(String backgroundColor) {
        // Accepts the strings Color.parseColor understands, such as #RRGGBB; other strings throw
        // IllegalArgumentException.
        int color = Color.parseColor(backgroundColor);
        // Weighted luminance from 0 to 1: mid grey #808080 gives 128/255, about 0.502, so BLACK is
        // chosen.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }
}
