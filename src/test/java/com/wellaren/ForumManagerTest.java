/*
 * Calls ForumManager directly, with no screen involved, and checks what it returns against the
 * server's state. It covers topic modes and page arithmetic, a subscribed list cached until it is
 * cleared, epochs that decide which cached data a refresh drops, and refusals whose server text
 * reaches the caller. The tests change server objects between calls to tell cached answers from
 * fresh ones.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.common.data.model.ForumModule;
import app.common.data.model.ForumTopic;
import app.common.forum.ForumApi;
import app.common.forum.ForumManager;
import forumserver.StubForumServer;

/** The rules of the data layer the screens rest on, against the stand-in server. */
public class ForumManagerTest extends AppTestBase {
    private List<String> ids(List<ForumTopic> topics) {
        List<String> ids = new ArrayList<>();
        for (ForumTopic topic : topics) {
            ids.add(topic.topicId);
        }
        return ids;
    }

    /**
     * Every call below names the module the app currently has selected.
     */
    private long id() {
        return app.moduleManager.currentModuleId;
    }

    @Test
    public void topicModesAndPaging() throws Exception {
        seedTopics(5);
        server.topics.get(0).sticky = true;
        server.topics.get(1).announcement = true;
        ForumManager manager = app.forumManager;
        // With t1 sticky and t2 an announcement, "TOP" and "ANN" each return just that topic, and
        // the empty mode returns neither of them.
        assertEquals(List.of("t1"), ids(manager.getTopics(id(), "f1", 0, 20, "TOP")));
        assertEquals(List.of("t2"), ids(manager.getTopics(id(), "f1", 0, 20, "ANN")));
        // The third argument is a page index. Of the normal topics t3, t4 and t5, page 0 of size 2
        // holds t3 and t4, and page 1 starts at the third, t5, so it holds only that one.
        assertEquals(List.of("t3", "t4"), ids(manager.getTopics(id(), "f1", 0, 2, "")));
        assertEquals(List.of("t5"), ids(manager.getTopics(id(), "f1", 1, 2, "")));
        // The timeline includes every topic, sticky or not: page 1 of size 3 over t1 to t5 starts
        // at index 3, which gives t4 and t5.
        assertEquals(List.of("t4", "t5"), ids(manager.getTimelineTopics(id(), 1, 3)));
    }

    @Test
    public void subscribedTopicsStayCachedUntilCleared() throws Exception {
        seedTopics(3);
        signIn();
        server.users.get("u1").subscribedTopics.add("t1");
        ForumManager manager = app.forumManager;
        assertEquals(List.of("t1"), ids(manager.getSubscribedTopics(id(), 0, 20)));
        server.users.get("u1").subscribedTopics.add("t2");
        // t2 was added on the server after the first call, so getting only t1 again shows the
        // answer comes from the manager's cache.
        assertEquals(List.of("t1"), ids(manager.getSubscribedTopics(id(), 0, 20)));
        manager.clearSubscribedTopics(id());
        assertEquals(List.of("t1", "t2"), ids(manager.getSubscribedTopics(id(), 0, 20)));
        // The server sends the whole subscribed list with no paging, so this page of one, starting
        // at index 1, is cut out by the manager.
        assertEquals(List.of("t2"), ids(manager.getSubscribedTopics(id(), 1, 1)));
    }

    @Test
    public void refreshDropsOnlyWhatAChangedEpochCovers() throws Exception {
        seedTopics(1);
        signIn();
        ForumManager manager = app.forumManager;
        ForumModule module = manager.getModule(id());
        // The test starts from empty stored epochs, then loads forums and user info so that both
        // caches are filled before an epoch moves.
        manager.refresh("", "");
        manager.getForum(id(), "f1");
        manager.loadUserInfo(id());
        // Only the topic epoch moves, from 1 to 2, so the forums cache is dropped and user info
        // stays; the new value is stored for the next comparison.
        server.topicEpoch++;
        manager.refresh(app.syncStore.getUserEpoch(module), app.syncStore.getTopicEpoch(module));
        assertNull(module.forums);
        assertNotNull(module.userInfo);
        assertEquals("2", app.syncStore.getTopicEpoch(module));
        manager.getForum(id(), "f1");
        // Now only the user epoch moves, so the result flips: user info is dropped and the
        // reloaded forums stay.
        server.userEpoch++;
        manager.refresh(app.syncStore.getUserEpoch(module), app.syncStore.getTopicEpoch(module));
        assertNull(module.userInfo);
        assertNotNull(module.forums);
    }

    @Test
    public void startedByAnUnknownUserCarriesTheServersMessage() throws Exception {
        seedTopics(2);
        ForumApi.Result<List<ForumTopic>> known = app.forumManager.getTopicsStartedBy(id(), "anna", null);
        assertTrue(known.success);
        assertEquals(List.of("t1", "t2"), ids(known.data));
        // The server answers an unknown name with a failed result rather than an error, and its
        // text is passed on as the message.
        ForumApi.Result<List<ForumTopic>> unknown = app.forumManager.getTopicsStartedBy(id(), "nobody", null);
        assertFalse(unknown.success);
        assertEquals("No such user", unknown.message);
    }

    @Test
    public void subscribeThenUnsubscribe() throws Exception {
        seedTopics(1);
        signIn();
        StubForumServer.User anna = server.users.get("u1");
        assertTrue(app.forumManager.subscribeTopic(id(), "t1").success);
        assertTrue(anna.subscribedTopics.contains("t1"));
        // The timeline's first row is t1, the only topic, and its flag reflects the new
        // subscription.
        assertTrue(app.forumManager.getTimelineTopics(id(), 0, 20).get(0).isSubscribed);
        assertTrue(app.forumManager.unsubscribeTopic(id(), "t1").success);
        assertFalse(anna.subscribedTopics.contains("t1"));
    }

    @Test
    public void signInWithAWrongPasswordIsRefused() throws Exception {
        seedTopics(0);
        ForumApi.ActionResult result = app.forumManager.signIn(id(), "anna", "wrong");
        assertFalse(result.success);
        assertEquals("Wrong user name or password", result.message);
        // A refused sign-in is expected to leave the module signed out.
        assertFalse(app.forumManager.getModule(id()).isSignedIn());
    }
}
