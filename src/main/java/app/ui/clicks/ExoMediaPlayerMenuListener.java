/*
 * Routes clicks from a bottom-sheet menu to the media player fragment. It first closes the dialog
 * that holds the menu, then calls the fragment method that matches the clicked item's id.
 */
package app.ui.clicks;

import android.view.MenuItem;

import com.wellaren.activity.MenuBottomSheetDialog;
import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.udemy.free.study.courses.R;

import app.menu.sheet.MenuSheet;

public class ExoMediaPlayerMenuListener implements MenuSheet.OnMenuItemClickListener {
    public final ExoMediaPlayerFragment fragment;
    public final MenuBottomSheetDialog dialog;

    public ExoMediaPlayerMenuListener(ExoMediaPlayerFragment fragment, MenuBottomSheetDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The sheet is closed before any branch runs, so it is dismissed whichever item was
        // picked.
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        if (item.getItemId() == R.id.menu_exo_media_player_timer) {
            this.fragment.showTimerDialog();
            return true;
        }
        if (item.getItemId() == R.id.menu_exo_media_player_speed) {
            this.fragment.showSpeedDialog();
            return true;
        }

        if (item.getItemId() == R.id.menu_exo_media_player_pip) {
            this.fragment.enterPictureInPicture();
        }
        // True is returned for every id, so an unmatched item is still reported as handled.
        return true;
    }
}
