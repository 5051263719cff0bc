/*
 * Robolectric tests of the player fragment as MainActivity opens it from its menu. Each test waits
 * for the clip to play through, then drives the options sheet through its rows (0 sleep timer, 1
 * speed, 2 picture-in-picture) and the dialogs those rows open, and checks the player's state or
 * the activity's. One test reads the cast button's tint through private fields.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.exoplayer2.Player;
import com.udemy.free.study.courses.R;
import com.wellaren.activity.MenuBottomSheetDialog;
import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.wellaren.provider.MediaRouteActionProviderEx;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The player's jobs, from MainActivity's Player entry. */
public class ExoMediaPlayerFragmentTest extends AppTestBase {
    /** Opens the player, which loads the setting's clip on its own threads and plays it to its end. */
    private ExoMediaPlayerFragment player() throws Exception {
        // Launching starts the server-backed screens first; the player is then opened from the
        // menu.
        launch();
        clickMenu(R.id.menu_player);
        ExoMediaPlayerFragment fragment = (ExoMediaPlayerFragment) screen(R.id.forum_topic_root_frame);
        // Waits at most 100 rounds of a 50 ms real sleep plus 100 ms of looper time, so the
        // player's own threads can work.
        for (int i = 0; i < 100 && fragment.player.getPlaybackState() != Player.STATE_ENDED; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNull(fragment.player.getPlayerError());
        assertEquals(Player.STATE_ENDED, fragment.player.getPlaybackState());
        // The position is in milliseconds, so the clip is expected to last 2000 ms.
        assertEquals(2000, fragment.player.getCurrentPosition());
        return fragment;
    }

    /** Opens the menu sheet and taps its row; returns the sheet. */
    private Dialog tapSheetRow(int row) {
        clickMenu(R.id.menu_exo_media_player_more);
        MenuBottomSheetDialog sheet = (MenuBottomSheetDialog) ShadowDialog.getLatestDialog();
        // The sheet is laid out by hand at 480 by 600 px, so its rows exist as children to be
        // clicked.
        sheet.menuSheet.measure(0, 0);
        sheet.menuSheet.layout(0, 0, 480, 600);
        sheet.menuSheet.getChildAt(row).performClick();
        idle();
        return sheet;
    }

    /**
     * Clicks the given row of the latest AlertDialog's list, which runs the dialog's item
     * listener.
     */
    private void choose(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, 0);
        idle();
    }

    @Test
    public void speedFromTheSheet() throws Exception {
        ExoMediaPlayerFragment fragment = player();
        Dialog sheet = tapSheetRow(1);
        // A row tap closes the sheet.
        assertFalse(sheet.isShowing());
        choose(4);
        // The fifth speed entry is expected to parse to 1.5.
        assertEquals(1.5f, fragment.player.getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void sleepTimerPausesOnceItsTimeHasPassedAndOffCancelsIt() throws Exception {
        ExoMediaPlayerFragment fragment = player();
        tapSheetRow(0);
        choose(1);
        // Entry 1 must pause after one minute: still playing at 59 s, paused by 61 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(fragment.player.getPlayWhenReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(fragment.player.getPlayWhenReady());
        fragment.player.play();
        tapSheetRow(0);
        // A timer is set again, then entry 0 cancels it, so two minutes later playback is still
        // on.
        choose(1);
        tapSheetRow(0);
        choose(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(fragment.player.getPlayWhenReady());
    }

    @Test
    public void pictureInPictureFromTheSheet() throws Exception {
        player();
        tapSheetRow(2);
        // Row 2 calls enterPictureInPicture on the host activity.
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void castButtonIndicatorIsTintedWithThePrimaryColour() throws Exception {
        player();
        MenuItem cast = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_cast);
        MediaRouteActionProviderEx provider = (MediaRouteActionProviderEx) MenuItemCompat.getActionProvider(cast);
        MediaRouteButton button = provider.getMediaRouteButton();
        // The indicator and its tint are private fields of the media route button, so reflection
        // is used to read them.
        Object indicator = ReflectionHelpers.getField(button, "mRemoteIndicator");
        ColorStateList tint = ReflectionHelpers.getField(ReflectionHelpers.getField(indicator, "mDrawableContainerState"), "mTintList");
        assertEquals(app.getColor(R.color.primary), tint.getDefaultColor());
    }
}
