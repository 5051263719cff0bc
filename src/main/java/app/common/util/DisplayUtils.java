/*
 * Converts dp to pixels: at density 1.5, 10dp rounds to 15px.
 */
package app.common.util;

import android.content.Context;

public class DisplayUtils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
