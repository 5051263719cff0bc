/*
 * Drives the Messages screen through the activity, checking that conversations come newest first,
 * load twenty at a time with more fetched at the end of the list, open on a tap, reload after one
 * is sent or a refresh, and report failures by toast. Every test starts with seed(), which fills
 * the server, signs anna in when there is anything to show and opens the screen. The helpers look
 * the list up again from the fragment in the topic frame on each call, so they always read the
 * screen that frame currently shows.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.udemy.free.study.courses.R;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.model.forum.Conversation;

/** The conversation box's jobs, run from MainActivity's Messages entry. */
public class ForumConversationBoxFragmentTest extends AppTestBase {
    private ListView list() {
        return screen(R.id.forum_topic_root_frame).getView().findViewById(R.id.list);
    }

    /**
     * Only Conversation items are collected, so the row at position 0 and the loading footer at
     * the end are left out of the count.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            if (list().getItemAtPosition(i) instanceof Conversation) {
                titles.add(((Conversation) list().getItemAtPosition(i)).title);
            }
        }
        return titles;
    }

    private void scrollToEnd() {
        list().setSelection(list().getCount() - 2); // the last row; the footer below it shows
        // The test expects the next page to have arrived once the list has been laid out at the
        // new selection and idle() has returned.
        list().layout(0, 0, 480, 800);
        idle();
    }

    private void seed(int count) throws Exception {
        server.addUser("u1", "anna", "secret");
        server.addUser("u2", "ben", "pw");
        for (int i = 1; i <= count; i++) {
            // c1 is by ben and every later one is by "gone", an id with no user behind it;
            // minutesAgo(i) makes c1 the newest, and since u1 and u2 take part in all of them,
            // anna sees each one.
            server.addConversation("c" + i, i == 1 ? "u2" : "gone", "Chat " + i, minutesAgo(i), "u1", "u2");
        }
        // With no conversations the user stays signed out, which is how
        // failingLoadShowsTheServersMessage gets its refusal.
        if (count > 0) {
            signIn();
        }
        launch();
        clickMenu(R.id.menu_messages);
    }

    @Test
    public void listsConversationsAndPagesOnScroll() throws Exception {
        seed(22);
        // There are 22 conversations against a page of 20, so only the first 20 are listed until
        // the end is reached.
        assertEquals(20, titles().size());
        // Position 1 holds the first conversation, which is the newest, c1.
        View row = list().getAdapter().getView(1, null, list());
        assertEquals("ben", ((TextView) row.findViewById(R.id.conversationauthor)).getText().toString());
        assertEquals("Chat 1", ((TextView) row.findViewById(R.id.conversationtitle)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.conversationtime)).getText().length() > 0);
        View second = list().getAdapter().getView(2, null, list());
        // "gone" matches no participant, so the row is expected to show the raw author id.
        assertEquals("gone", ((TextView) second.findViewById(R.id.conversationauthor)).getText().toString());
        assertFalse("the loading footer takes no taps", list().getAdapter().isEnabled(list().getCount() - 1));
        scrollToEnd();
        assertEquals(22, titles().size());
    }

    @Test
    public void tappingAConversationOpensItAndUpGoesBack() throws Exception {
        seed(2);
        // Position 2 is c2, the second newest, because the row at 0 is not a conversation.
        list().performItemClick(null, 2, 0);
        assertEquals("c2", app.forumState.selectedConversation.id);
        // The conversation is expected to open by a view intent on its address on the local host
        // at port 8091.
        assertEquals("http://localhost:8091/conversation/c2", shadowOf(activity).getNextStartedActivity().getDataString());
        clickMenu(android.R.id.home);
        assertTrue(screen(R.id.forum_topic_root_frame) instanceof ForumTopicFragment);
    }

    @Test
    public void newConversationSentReloadsTheList() throws Exception {
        seed(1);
        clickMenu(R.id.menu_new_conversation);
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(ForumNewConversationActivity.class.getName(), intent.getComponent().getClassName());
        // The form is answered with a recipient, a title and a body; the new conversation is dated
        // now, so it is expected above Chat 1, which is a minute old.
        submitForm("ben", "Hello", "Hi ben");
        assertEquals(List.of("Hello", "Chat 1"), titles());
    }

    @Test
    public void newConversationSignedOutOpensSignIn() throws Exception {
        seed(0);
        clickMenu(R.id.menu_new_conversation);
        // The sign-in screen is expected to be started from the application context, so it is read
        // from the app's shadow rather than the activity's.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshByMenuReloads() throws Exception {
        seed(1);
        // c9 is dated now and has anna as its only participant, so a refresh should put it above
        // Chat 1.
        server.addConversation("c9", "u1", "Later", minutesAgo(0), "u1");
        clickMenu(R.id.menu_refresh);
        assertEquals(List.of("Later", "Chat 1"), titles());
    }

    @Test
    public void refreshAfterTheLastPagePagesAgain() throws Exception {
        seed(22);
        scrollToEnd();
        // After paging to the end, a refresh must start again from page one: 20 rows, then 22 on
        // the next scroll.
        clickMenu(R.id.menu_refresh);
        assertEquals(20, titles().size());
        scrollToEnd();
        assertEquals(22, titles().size());
    }

    @Test
    public void failingLoadShowsTheServersMessage() throws Exception {
        seed(0);
        // While signed out, the server refuses the conversations call with this text, which is
        // shown as is, and the list stays empty.
        assertEquals("Sign in first", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen(R.id.forum_topic_root_frame).getView().findViewById(R.id.empty).getVisibility());
        // stop() closes the socket at once, so the refresh fails to connect and only the app's
        // generic error message can be shown.
        server.stop();
        clickMenu(R.id.menu_refresh);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        startServer();
    }
}
