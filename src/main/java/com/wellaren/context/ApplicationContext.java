/*
 * Application object that builds, once in onCreate, the shared helpers that screens read from it:
 * the forum manager for the single module set in resources, forum state, the sync store, the
 * current module, theme and layout settings, logging analytics and the overlay switch. The theme
 * and search-style getters read the preferences on every call, so a changed setting takes effect
 * at once. Activities started through this context are given a new task.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.udemy.free.study.courses.R;

import app.common.constant.Constants;
import app.common.data.model.ForumModule;
import app.common.forum.ForumManager;
import app.common.forum.ForumState;
import app.common.forum.SyncStore;

/**
 * The application: creates the objects every screen reaches through it. Settings come from
 * resources (values/settings.xml); dark theme and search style may be overridden in the default
 * SharedPreferences ("dark_theme", "search_style").
 */
public class ApplicationContext extends Application {
    /**
     * All of these fields are null until onCreate runs.
     */
    public ForumManager forumManager;
    public ForumState forumState;
    public SyncStore syncStore;
    public ModuleManager moduleManager;
    public ThemeManager themeManager;
    public LayoutSettings layoutSettings;
    public Analytics analytics;
    public OverlayManager overlayManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco is set up before anything else in the app can load images through it.
        Fresco.initialize(this);
        // The one forum module, built from resources; the same id becomes the current module
        // below.
        ForumModule module = new ForumModule();
        module.id = getResources().getInteger(R.integer.forum_module_id);
        module.address = getString(R.string.forum_address);
        forumManager = new ForumManager(this, module);
        forumState = new ForumState();
        syncStore = new SyncStore(this);
        moduleManager = new ModuleManager();
        moduleManager.setCurrentModule(module.id);
        themeManager = new ThemeManager(this);
        layoutSettings = new LayoutSettings(this);
        analytics = new Analytics();
        overlayManager = new OverlayManager();
    }

    /** Activities started from here begin a task of their own, as Android requires. */
    @Override
    public void startActivity(Intent intent) {
        // The application context is not an activity, so without this flag Android refuses to
        // start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    /**
     * Fetched on each call instead of being cached; the getters below therefore always see the
     * latest stored value.
     */
    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Holds the id of the module screens work with; onCreate sets it to the resource's module id.
     */
    public static class ModuleManager {
        public long currentModuleId;

        public void setCurrentModule(long moduleId) {
            currentModuleId = moduleId;
        }
    }

    /** Colours of the theme, as colour strings. */
    public static class Metadata {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    /**
     * The colours are read once, in the constructor; the dark-theme flag is read anew on each
     * call.
     */
    public static class ThemeManager {
        private final Context context;
        private final Metadata metadata = new Metadata();

        public ThemeManager(Context context) {
            this.context = context;
            metadata.ActionBarBgColor = context.getString(R.string.action_bar_bg_color);
            metadata.FloatActionButtonBgColor = context.getString(R.string.float_action_button_bg_color);
        }

        public boolean isDarkTheme() {
            // A stored "dark_theme" wins; without one, the resource default applies.
            return preferences(context).getBoolean("dark_theme", context.getResources().getBoolean(R.bool.dark_theme));
        }

        /**
         * Returns the same object each time, so a change made by one caller is seen by all.
         */
        public Metadata getMetadata() {
            return metadata;
        }
    }

    public static class LayoutSettings {
        private final Context context;

        public LayoutSettings(Context context) {
            this.context = context;
        }

        /** 1: search icon in the action bar; 2: also the search header under the toolbar. */
        public int getSearchStyle() {
            // A stored "search_style" wins over the resource value.
            return preferences(context).getInt("search_style", context.getResources().getInteger(R.integer.search_style));
        }
    }

    /** Screen views go to the log; no analytics service is joined. */
    public static class Analytics {
        public void trackScreen(Constants.Screen screen) {
            Log.i("Analytics", "screen " + screen);
        }
    }

    /** Hides and shows the overlay view that the main screen registers. */
    public static class OverlayManager {
        /**
         * Held only after register; until then hide and show do nothing.
         */
        private View overlay;

        public void register(View overlay) {
            this.overlay = overlay;
        }

        public void hide() {
            if (overlay != null) {
                overlay.setVisibility(View.GONE);
            }
        }

        public void show() {
            if (overlay != null) {
                overlay.setVisibility(View.VISIBLE);
            }
        }
    }
}
