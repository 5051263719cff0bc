/*
 * Hosts every forum screen in the child fragment manager of one root fragment, found by its tag.
 * Each screen goes to a chosen frame: lists, messages and the player go to the topic frame and
 * clear the browse frame, while the forum index goes to the browse frame. Screen arguments carry
 * the current module id and, once user info is loaded, the user's id and name. Selections come
 * back through the listener callbacks, which read the chosen item from the shared forumState and
 * open its web address in another app.
 */
package com.wellaren.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.udemy.free.study.courses.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import java.util.Map;

import app.common.constant.Constants;
import app.common.data.model.ForumListItem;
import app.common.data.model.ForumModule;
import app.common.forum.ForumApi;

/**
 * The launcher: a toolbar with a search header over the forum screens, which live inside one
 * parent fragment. The options menu switches between them; the timeline shows at start.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener,
        ForumConversationBoxFragment.OnConversationSelectedListener {
    private ApplicationContext appContext;
    /**
     * The whole app bar, shown and hidden by the toolbar methods.
     */
    private View appBar;
    /**
     * The parent whose child fragment manager holds every forum screen; all transactions go
     * through it.
     */
    private ForumRootFragment root;

    /** The parent of the forum screens: a topic frame under a browse frame. */
    public static class ForumRootFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.forum_root, container, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast holds because the application object is the app's ApplicationContext, which
        // gives access to the shared managers.
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        appBar = findViewById(R.id.app_bar);
        appContext.overlayManager.register(findViewById(R.id.overlay));
        // After recreation the fragment manager restores the root under its tag, so it is neither
        // added again nor given a second start screen.
        root = (ForumRootFragment) getSupportFragmentManager().findFragmentByTag("root");
        if (root == null) {
            root = new ForumRootFragment();
            // commitNow attaches the root before showTopics uses its child manager. As the primary
            // navigation fragment, its back stack is popped first when Back is pressed.
            getSupportFragmentManager().beginTransaction().add(R.id.container, root, "root").setPrimaryNavigationFragment(root).commitNow();
            // No back-stack entry, so Back from the first screen leaves the activity instead of
            // emptying the frame.
            showTopics(Constants.DisplayMode.Timeline, false);
        }
        // the search bar under the toolbar belongs to the lists, whose first rows leave room for it
        root.getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager manager, Fragment fragment) {
                boolean list = fragment instanceof ForumTopicFragment || fragment instanceof ForumBrowseFragment;
                findViewById(R.id.search_bar).setVisibility(list ? View.VISIBLE : View.GONE);
            }
        }, false);
    }

    public boolean isToolbarVisible() {
        return appBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the whole app bar view.
     */
    public void hideToolbar(View view) {
        appBar.setVisibility(View.GONE);
    }

    public void showToolbar(View view) {
        appBar.setVisibility(View.VISIBLE);
    }

    private ForumModule module() {
        // The module chosen in the module manager, looked up in the forum manager.
        return appContext.forumManager.getModule(appContext.moduleManager.currentModuleId);
    }

    private void showTopics(Constants.DisplayMode mode, boolean back) {
        Bundle arguments = new Bundle();
        arguments.putLong(ForumTopicFragment.ARG_MODULE_ID, module().id);
        arguments.putSerializable(ForumTopicFragment.ARG_DISPLAY_MODE, mode);
        Map<String, Object> user = module().userInfo;
        // User arguments are added only once user info is loaded, so a list opened earlier gets
        // just the module and the mode.
        if (user != null) {
            arguments.putString(ForumTopicFragment.ARG_USER_ID, (String) user.get("user_id"));
            // The user name may arrive as bytes and is decoded.
            arguments.putString(ForumTopicFragment.ARG_USER_NAME, ForumApi.text(user.get("username")));
        }
        show(new ForumTopicFragment(), arguments, R.id.forum_topic_root_frame, back);
    }

    /** Shows the fragment in the frame; a screen in the topic frame closes the browse frame's. */
    private void show(Fragment fragment, Bundle arguments, int frame, boolean back) {
        fragment.setArguments(arguments);
        FragmentManager manager = root.getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Example: the forum index is open and Messages is chosen. The index is removed and the
        // message box goes into the topic frame, in one transaction that Back undoes as a whole.
        Fragment browse = manager.findFragmentById(R.id.forum_browse_root_frame);
        if (browse != null && frame == R.id.forum_topic_root_frame) {
            transaction.remove(browse);
        }
        transaction.replace(frame, fragment);
        if (back) {
            transaction.addToBackStack(null);
        }
        // commit is asynchronous; the change takes effect on a later pass of the main loop.
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Bundle arguments = new Bundle();
        // Shared arguments for the screens opened directly below; showTopics builds its own.
        arguments.putLong("ARG_MODULE_ID", module().id);
        if (id == R.id.menu_timeline) {
            showTopics(Constants.DisplayMode.Timeline, true);
        } else if (id == R.id.menu_subscribed) {
            showTopics(Constants.DisplayMode.Subscribed, true);
        } else if (id == R.id.menu_participated) {
            showTopics(Constants.DisplayMode.Participated, true);
        } else if (id == R.id.menu_unread) {
            showTopics(Constants.DisplayMode.Unread, true);
        } else if (id == R.id.menu_started_by_me) {
            showTopics(Constants.DisplayMode.StartedBy, true);
        } else if (id == R.id.menu_replied_by_me) {
            showTopics(Constants.DisplayMode.RepliedBy, true);
        } else if (id == R.id.menu_forum_index) {
            // "-1" is the parent id of top-level forums, so the index opens at the top.
            arguments.putString("ForumId", "-1");
            arguments.putLong("ModuleId", module().id);
            // Goes to the browse frame and leaves the topic frame's screen in place.
            show(new ForumBrowseFragment(), arguments, R.id.forum_browse_root_frame, true);
        } else if (id == R.id.menu_messages) {
            show(new ForumConversationBoxFragment(), arguments, R.id.forum_topic_root_frame, true);
        } else if (id == R.id.menu_player) {
            arguments.putString(ExoMediaPlayerFragment.ARG_URL, getString(R.string.player_media_url));
            show(new ExoMediaPlayerFragment(), arguments, R.id.forum_topic_root_frame, true);
        } else if (id == android.R.id.home) {
            // Up steps back one screen in the root's back stack.
            root.getChildFragmentManager().popBackStack();
        } else {
            // Items not handled here get the default handling.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        openSelectedTopic(this, moduleId);
    }

    /** Opens the web address of the topic in forumState.selectedItem. */
    public static void openSelectedTopic(Activity activity, Long moduleId) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        ForumListItem item = appContext.forumState.selectedItem;
        String url = ForumApi.getTopicUrl(appContext.forumManager.getModule(moduleId), item.topicId, item.title, item.forumId, item.isAnnouncement);
        // ACTION_VIEW hands the link to whatever app handles it; if none does, startActivity
        // throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        String address = appContext.forumManager.getModule(moduleId).address;
        String id = appContext.forumState.selectedConversation.id;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address).buildUpon().appendPath("conversation").appendPath(id).build()));
    }
}
