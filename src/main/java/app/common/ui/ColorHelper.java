/*
 * Colour arithmetic on packed ARGB ints.
 */
package app.common.ui;

import android.graphics.Color;

public class ColorHelper {
    /**
     * Moves each channel of the colour towards black by the given fraction (0.2 keeps 80%).
     */
    public static int darken(int color, double fraction) {
        // Alpha is kept and channels are truncated: at fraction 0.5, red 200 becomes 100 and red
        // 201 also becomes 100.
        double keep = 1.0 - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
