/*
 * Fragment that plays one media address with ExoPlayer. The player is built and started in
 * onCreate, attached to the layout's surface in onCreateView and released in onDestroy. The
 * options menu's "more" item opens a MenuBottomSheetDialog whose listener calls back into
 * showTimerDialog, showSpeedDialog and enterPictureInPicture. A sleep timer is one delayed
 * Runnable on a main-thread Handler that pauses the player.
 */
package com.wellaren.fragment;

import android.app.PictureInPictureParams;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.udemy.free.study.courses.R;
import com.wellaren.activity.MenuBottomSheetDialog;

import app.ui.clicks.ExoMediaPlayerMenuListener;

/**
 * Plays the address in ARG_URL. Its menu holds the cast button and the sheet with the sleep
 * timer, the playback speed and picture-in-picture.
 */
public class ExoMediaPlayerFragment extends Fragment {
    public static final String ARG_URL = "ARG_URL";

    /**
     * Public so that the sheet's listener and tests can reach it; it exists from onCreate until
     * onDestroy releases it.
     */
    public ExoPlayer player;
    /**
     * The main looper, which is also the player's looper, so the timer's pause runs on the
     * player's thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted at most once at a time: every choice in the timer dialog removes it first.
     */
    private final Runnable sleep = new Runnable() {
        @Override
        public void run() {
            player.pause();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would never be called for this fragment.
        setHasOptionsMenu(true);
        // The player exists before any view does; onCreateView only gives it a surface.
        player = new ExoPlayer.Builder(requireContext()).setLooper(Looper.getMainLooper()).build();
        player.setMediaItem(MediaItem.fromUri(getArguments().getString(ARG_URL)));
        player.prepare();
        player.play();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.exo_media_player, container, false);
        player.setVideoSurfaceView(view.findViewById(R.id.player_surface));
        return view;
    }

    @Override
    public void onDestroy() {
        // A pending timer is dropped before release, so it cannot call pause on a released player.
        handler.removeCallbacks(sleep);
        player.release();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.exo_media_player_option_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_exo_media_player_more) {
            // A new sheet is built on each tap; the listener gets the dialog too, so it can close
            // it.
            MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(requireActivity(), R.menu.exo_media_player_menu);
            dialog.setOnMenuItemClickListener(new ExoMediaPlayerMenuListener(this, dialog));
            dialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A choice of times after which playback pauses; "Off" cancels the timer. */
    public void showTimerDialog() {
        // This array is indexed in step with sleep_timer_entries; both must keep the same length
        // and order.
        final int[] minutes = getResources().getIntArray(R.array.sleep_timer_minutes);
        new AlertDialog.Builder(requireActivity()).setTitle(R.string.sleep_timer)
                .setItems(R.array.sleep_timer_entries, (dialog, which) -> {
                    // Any earlier timer is cancelled, so a new choice restarts the count instead
                    // of adding a second pause.
                    handler.removeCallbacks(sleep);
                    // An entry of 0 minutes only cancels; for example, 1 posts the pause 60,000 ms
                    // later.
                    if (minutes[which] > 0) {
                        handler.postDelayed(sleep, minutes[which] * 60000L);
                    }
                }).show();
    }

    /** A choice of playback speeds. */
    public void showSpeedDialog() {
        // Each entry must parse as a float, since the text of the chosen entry becomes the speed
        // itself.
        final String[] speeds = getResources().getStringArray(R.array.playback_speed_entries);
        new AlertDialog.Builder(requireActivity()).setTitle(R.string.playback_speed)
                .setItems(speeds, (dialog, which) -> player.setPlaybackSpeed(Float.parseFloat(speeds[which]))).show();
    }

    public void enterPictureInPicture() {
        requireActivity().enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
    }
}
