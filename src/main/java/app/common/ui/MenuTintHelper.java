/*
 * Recolours menu item icons from a colour resource.
 */
package app.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuTintHelper {
    /**
     * Tints the item's icon with the colour resource; an item without an icon is left alone.
     */
    public static void tint(Context context, MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }
        // mutate gives the icon its own state so the tint does not reach other drawables loaded
        // from the same resource; wrap lets DrawableCompat tint it on older platforms.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorResId));
        // Set back because wrap may return a different drawable object.
        item.setIcon(icon);
    }
}
