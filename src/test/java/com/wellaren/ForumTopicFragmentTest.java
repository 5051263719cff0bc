/*
 * Drives the topic list in MainActivity through menus, taps, context menus and scroll events, and
 * checks the rows it shows against topics seeded on the server. It covers the timeline at start, a
 * forum reached from the index with announcements and pinned topics above a first page, the
 * subscribed view with forums above topics, the user's own lists, search, refresh, paging and
 * theme colours. Navigation is checked through the fragment each frame shows and the intents that
 * the activity or the app starts. Work started by a tap answers only after idle(), so tests call
 * it before reading rows.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.udemy.free.study.courses.R;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.wellaren.view.observablescrollview.ScrollState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.common.data.model.ForumListItem;
import forumserver.StubForumServer;

/** The topic list's jobs, run from MainActivity against the stand-in server. */
public class ForumTopicFragmentTest extends AppTestBase {
    private Fragment topics() {
        return screen(R.id.forum_topic_root_frame);
    }

    private ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.list);
    }

    /** Row titles (forum rows by name) as the list shows them. */
    private List<String> rows() {
        // The list is read through its adapter so that header and footer rows are walked as well,
        // and only ForumListItem entries are counted.
        ListView list = list(topics());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ForumListItem) {
                ForumListItem item = (ForumListItem) list.getAdapter().getItem(i);
                rows.add(item.type == ForumListItem.ItemType.Forum ? item.forumName : item.title);
            }
        }
        return rows;
    }

    /** The forum index, then a tap on the row at that position. */
    private void openFromIndex(int position) {
        clickMenu(R.id.menu_forum_index);
        // The forum index's root view is itself the list, and the forums in it start at position 0
        // with no header row.
        ListView forums = (ListView) screen(R.id.forum_browse_root_frame).getView();
        forums.performItemClick(null, position, 0);
        idle();
    }

    /** Picks a context menu item on the row at that position; its task's answer waits for idle(). */
    private void contextItem(int id, int position) {
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        // The menu item is built here rather than coming from a real long press, so getMenuInfo is
        // overridden to hand the fragment the row position it reads.
        topics().onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    private void scrollToEnd() {
        ListView list = list(topics());
        list.setSelection(list.getAdapter().getCount() - 2); // the last row; the footer below it shows
        // The test relies on this layout and idle() to bring the footer into view and let the next
        // page arrive.
        list.layout(0, 0, 480, 800);
        idle();
    }

    private MenuItem toolbarItem(int id) {
        // Items are looked up on the toolbar's menu, where the activity places its options.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void timelineAtStartShowsRowsWithTheirFields() {
        seedTopics(2);
        StubForumServer.Topic topic = server.topics.get(0);
        // Topic 1 is made closed and deleted, with 7 views and one reply, so the row has to show
        // each of those fields.
        topic.closed = true;
        topic.deleted = true;
        topic.viewCount = 7;
        topic.replies.add("u1");
        launch();
        assertEquals(List.of("Topic 1", "Topic 2"), rows());
        // Position 1 is the first topic row; position 0 holds no ForumListItem.
        View row = list(topics()).getAdapter().getView(1, null, list(topics()));
        TextView title = row.findViewById(R.id.topictitle);
        // A deleted topic is drawn struck through.
        assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("anna", ((TextView) row.findViewById(R.id.topicauthor)).getText().toString());
        // The reply count is the number of entries in replies, here the single u1.
        assertEquals("1", ((TextView) row.findViewById(R.id.reply_num)).getText().toString());
        assertEquals("7", ((TextView) row.findViewById(R.id.view_num)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.close).getVisibility());
        // The sticky icon stays hidden because only the closed and deleted flags were set.
        assertEquals(View.GONE, row.findViewById(R.id.topic_sticky).getVisibility());
    }

    @Test
    public void browseShowsAnnouncementsAndPinnedFirstThenPagesOnScroll() {
        seedTopics(25);
        // Two sticky topics and one announcement out of 25: the expected 23 rows are 1
        // announcement, 2 pinned topics and the first 20 of the other 22.
        server.topics.get(0).sticky = true;
        server.topics.get(1).sticky = true;
        server.topics.get(2).announcement = true;
        launch();
        openFromIndex(0);
        List<String> rows = rows();
        // The announcement leads, and the pinned pair follows before the first ordinary topic,
        // Topic 4.
        assertEquals(List.of("Topic 3", "Topic 2", "Topic 1", "Topic 4"), rows.subList(0, 4));
        assertEquals(23, rows.size());
        ListView list = list(topics());
        assertFalse("the loading footer takes no taps", list.getAdapter().isEnabled(list.getCount() - 1));
        scrollToEnd();
        // Scrolling to the end loads the last 2 ordinary topics, so Topic 25 ends the list.
        assertEquals(25, rows().size());
        assertEquals("Topic 25", rows().get(24));
    }

    @Test
    public void subscribedShowsForumsAboveTopicsAndOpensThem() throws Exception {
        seedTopics(2);
        // The category Courses holds the forum Java, whose only topic is t9; anna subscribes to
        // General, the category and topic t2.
        server.addForum("c1", "Courses", "-1", true);
        server.addForum("f2", "Java", "c1", false);
        server.addTopic("t9", "f2", "Java topic", "u1", minutesAgo(9));
        server.users.get("u1").subscribedForums.addAll(List.of("f1", "c1"));
        server.users.get("u1").subscribedTopics.add("t2");
        signIn();
        launch();
        clickMenu(R.id.menu_subscribed);
        // Forum rows come before the subscribed topic, in the order the server lists them.
        assertEquals(List.of("General", "Courses", "Topic 2"), rows());
        // Position 2 is Courses, a category, so the tap opens the browse frame with its one child
        // forum instead of a topic list.
        list(topics()).performItemClick(null, 2, 0);
        idle();
        ListView children = (ListView) screen(R.id.forum_browse_root_frame).getView();
        assertEquals(1, children.getCount());
        children.performItemClick(null, 0, 0);
        idle();
        assertEquals(List.of("Java topic"), rows());
        // The two pops undo the category and the forum opened from it, which returns to the
        // subscribed list.
        activity.getSupportFragmentManager().findFragmentByTag("root").getChildFragmentManager().popBackStackImmediate();
        activity.getSupportFragmentManager().findFragmentByTag("root").getChildFragmentManager().popBackStackImmediate();
        // Position 1 is General, and tapping it opens its own topics.
        list(topics()).performItemClick(null, 1, 0);
        idle();
        assertEquals(List.of("Topic 1", "Topic 2"), rows());
    }

    @Test
    public void backLeadsFromAForumToTheIndexThenToTheTimeline() {
        seedTopics(1);
        server.addForum("f2", "Java", "-1", false);
        server.addTopic("t9", "f2", "Java topic", "u1", minutesAgo(9));
        launch();
        // The index shows General and Java; position 0 opens General with its one topic.
        openFromIndex(0);
        assertEquals(List.of("Topic 1"), rows());
        activity.onBackPressed();
        idle();
        assertEquals(2, ((ListView) screen(R.id.forum_browse_root_frame).getView()).getCount());
        activity.onBackPressed();
        idle();
        // The second back press empties the browse frame and shows the timeline with the topics of
        // both forums, without finishing the activity.
        assertEquals(null, screen(R.id.forum_browse_root_frame));
        assertEquals(List.of("Topic 1", "Java topic"), rows());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void participatedUnreadAndRepliedByAreTheUsersTopics() throws Exception {
        seedTopics(3);
        server.addUser("u2", "ben", "pw");
        // t2 and t3 are ben's, anna replied to t3 and has read t1, so each filter below picks a
        // different set of topics.
        server.topics.get(1).authorId = "u2";
        server.topics.get(2).authorId = "u2";
        server.topics.get(2).replies.add("u1");
        server.users.get("u1").readTopics.add("t1");
        signIn();
        launch();
        clickMenu(R.id.menu_participated);
        // Participated means started or replied to by anna, which gives t1 and t3.
        assertEquals(List.of("Topic 1", "Topic 3"), rows());
        clickMenu(R.id.menu_unread);
        // Unread leaves out t1, which anna has read.
        assertEquals(List.of("Topic 2", "Topic 3"), rows());
        clickMenu(R.id.menu_replied_by_me);
        assertEquals(List.of("Topic 3"), rows());
        clickMenu(R.id.menu_started_by_me);
        assertEquals(List.of("Topic 1"), rows());
    }

    @Test
    public void startedByRefusedShowsTheServersMessage() {
        seedTopics(1);
        launch();
        clickMenu(R.id.menu_started_by_me);
        assertEquals("No such user", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, topics().getView().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void searchFromTheIconShowsResultsInTheSearchScreen() {
        seedTopics(3);
        // Only Topic 2's title contains the query once both are lowercased, so a single match is
        // expected.
        server.topics.get(1).title = "Learn Java";
        launch();
        MenuItem search = toolbarItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("java", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is replayed into a built activity, because Robolectric only records
        // started activities.
        ForumSearchActivity searchActivity = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        idle();
        ListView results = searchActivity.findViewById(R.id.list);
        // There are two rows: one row comes before the single match, which sits at position 1.
        assertEquals(2, results.getCount());
        assertEquals("Learn Java", ((ForumListItem) results.getItemAtPosition(1)).title);
    }

    @Test
    public void searchHeaderShowsWithStyleTwoAndOpensTheSearch() {
        // Style 2 makes a search header show in the app bar; commit() writes the value before
        // launch() reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("search_style", 2).commit();
        seedTopics(1);
        launch();
        TextView header = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, header.getVisibility());
        header.performClick();
        // Tapping the header is expected to expand the toolbar search action rather than open
        // another screen.
        assertTrue(toolbarItem(R.id.menu_search).isActionViewExpanded());
    }

    @Test
    public void tappingATopicOpensItsAddress() {
        seedTopics(2);
        launch();
        list(topics()).performItemClick(null, 2, 0);
        assertEquals("t2", app.forumState.selectedItem.topicId);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The address carries the forum id and the URL-encoded title, so the space in "Topic 2"
        // becomes %20.
        assertEquals("http://localhost:8091/topic/t2?forum=f1&title=Topic%202", view.getDataString());
    }

    @Test
    public void contextMenuSubscribesAndSharesTheRowsTopic() throws Exception {
        seedTopics(2);
        signIn();
        launch();
        // Row 1 is t1, and the server's answer only lands after idle().
        contextItem(R.id.menu_toggle_subscribe, 1);
        idle();
        assertEquals(List.of("t1"), new ArrayList<>(server.users.get("u1").subscribedTopics));
        contextItem(R.id.menu_share, 2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Share wraps a send intent in a chooser; its text is the title, a blank line and the
        // topic address.
        assertEquals("Topic 2\n\nhttp://localhost:8091/topic/t2?forum=f1&title=Topic%202", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void failedSubscribeAnsweredAfterLeavingTheForumIsDropped() throws Exception {
        seedTopics(1);
        signIn();
        launch();
        openFromIndex(0);
        // With the topics gone the server refuses the subscribe, and the forum is popped before
        // idle(), so the refusal arrives after its fragment has left; the index is expected to
        // show without a crash.
        server.topics.clear();
        contextItem(R.id.menu_toggle_subscribe, 1);
        activity.getSupportFragmentManager().findFragmentByTag("root").getChildFragmentManager().popBackStackImmediate();
        idle();
        assertTrue(screen(R.id.forum_browse_root_frame) instanceof ForumBrowseFragment);
    }

    @Test
    public void newTopicAsksSignedOutUsersToSignIn() {
        seedTopics(1);
        launch();
        openFromIndex(0);
        // While signed out, the floating button opens sign-in instead of the new-topic form.
        topics().getView().findViewById(R.id.float_action_button).performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newThreadMenuAsksSignedOutUsersToSignIn() {
        seedTopics(1);
        launch();
        openFromIndex(0);
        clickMenu(R.id.menu_new_thread);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newTopicPostedReloadsTheList() throws Exception {
        seedTopics(1);
        signIn();
        launch();
        openFromIndex(0);
        clickMenu(R.id.menu_new_thread);
        // The new-topic form is started for a result, and submitForm answers it with a subject and
        // a body.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(ForumNewTopicActivity.class.getName(), intent.getComponent().getClassName());
        submitForm("Fresh", "Body");
        // The posted topic is dated now, so it leads after the reload.
        assertEquals(List.of("Fresh", "Topic 1"), rows());
    }

    @Test
    public void refreshByMenuAndBySwipeReloads() {
        seedTopics(1);
        launch();
        server.addTopic("t2", "f1", "Newer", "u1", minutesAgo(0));
        clickMenu(R.id.menu_refresh);
        assertEquals(List.of("Newer", "Topic 1"), rows());
        // The -1 offset dates Newest after Newer, as the expected order requires.
        server.addTopic("t3", "f1", "Newest", "u1", minutesAgo(-1));
        ((SwipeRefreshLayout.OnRefreshListener) topics()).onRefresh();
        idle();
        assertEquals(List.of("Newest", "Newer", "Topic 1"), rows());
    }

    @Test
    public void refreshAfterTheLastPagePagesAgain() {
        seedTopics(25);
        launch();
        // On the timeline, 25 topics page as 20 and then 5; after a refresh the list must start
        // again at 20 and page up to 25.
        scrollToEnd();
        clickMenu(R.id.menu_refresh);
        assertEquals(20, rows().size());
        scrollToEnd();
        assertEquals(25, rows().size());
    }

    @Test
    public void scrollingUpHidesBarsAndDownShowsThem() {
        seedTopics(1);
        launch();
        openFromIndex(0);
        ForumTopicFragment fragment = (ForumTopicFragment) topics();
        FloatingActionButton fab = fragment.getView().findViewById(R.id.float_action_button);
        // An UP scroll is expected to hide the floating button, the toolbar and the overlay, and
        // DOWN to bring all three back.
        fragment.onUpOrCancelMotionEvent(ScrollState.UP);
        assertTrue(fab.isHidden());
        assertFalse(activity.isToolbarVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.overlay).getVisibility());
        fragment.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertFalse(fab.isHidden());
        assertTrue(activity.isToolbarVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay).getVisibility());
    }

    @Test
    public void darkThemeRows() {
        // The dark theme is read from preferences, so it is set before launch().
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dark_theme", true).commit();
        seedTopics(1);
        launch();
        View row = list(topics()).getAdapter().getView(1, null, list(topics()));
        // Row colours are expected to come from the dark theme resources.
        assertEquals(app.getColor(R.color.main_background_dark), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(app.getColor(R.color.theme_dark_title), ((TextView) row.findViewById(R.id.topictitle)).getCurrentTextColor());
    }
}
