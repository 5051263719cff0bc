/*
 * Sits between the screens and ForumApi and keeps caches per module: the forum tree on the module
 * itself, and subscribed topics and forums in maps keyed by module id. Each call builds a new
 * ForumApi from the module's current state, turns the page number into an offset and returns
 * copies of cached lists. refresh compares the server's epochs with the stored ones to decide
 * which caches to drop. signIn stores credentials so that later calls are authenticated.
 */
package app.common.forum;

import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.common.data.model.Forum;
import app.common.data.model.ForumModule;
import app.common.data.model.ForumTopic;
import app.core.model.forum.ConversationList;

/**
 * Every forum call of the screens, through ForumApi. Pages count from 0. Subscribed topics and
 * forums are kept per module until cleared, synced or dropped by refresh. Lists returned are the
 * caller's own.
 */
public class ForumManager {
    private final ApplicationContext appContext;
    /**
     * Only the module passed to the constructor is ever added, so getModule returns null for any
     * other id.
     */
    private final Map<Long, ForumModule> modules = new HashMap<Long, ForumModule>();
    /**
     * The whole subscribed-topic list per module, paged here; an absent entry means fetch on the
     * next read.
     */
    private final Map<Long, List<ForumTopic>> subscribedTopics = new HashMap<Long, List<ForumTopic>>();
    /**
     * Filled only by syncSubscribedForums; an absent entry reads as an empty list.
     */
    private final Map<Long, List<Forum>> subscribedForums = new HashMap<Long, List<Forum>>();
    /**
     * Volatile so a thread polling isRefreshing sees the flag set by the thread running refresh.
     */
    private volatile boolean refreshing;

    public ForumManager(ApplicationContext appContext, ForumModule module) {
        this.appContext = appContext;
        modules.put(module.id, module);
    }

    public ForumModule getModule(long moduleId) {
        return modules.get(moduleId);
    }

    /**
     * A new client for each call picks up credentials stored by signIn without any reset.
     */
    private ForumApi api(long moduleId) throws Exception {
        return new ForumApi(getModule(moduleId));
    }

    /** The module's whole forum tree, loaded when missing. */
    private List<Forum> forums(long moduleId) throws Exception {
        // Loaded once and kept on the module until refresh sets it back to null.
        ForumModule module = getModule(moduleId);
        if (module.forums == null) {
            module.forums = api(moduleId).forums("forums");
        }
        return module.forums;
    }

    /**
     * Searches the whole tree in order, fetching it first if needed; returns null when no forum
     * has that id.
     */
    public Forum getForum(long moduleId, String forumId) throws Exception {
        for (Forum forum : forums(moduleId)) {
            if (forum.id.equals(forumId)) {
                return forum;
            }
        }
        return null;
    }

    public void loadConfig(long moduleId) throws Exception {
        // Replaces the config map that isGuestSearchEnabled and isUnreadSupported read.
        getModule(moduleId).config = api(moduleId).map("config");
    }

    /** The signed-in user's id and name; an empty map for a guest. */
    public void loadUserInfo(long moduleId) throws Exception {
        getModule(moduleId).userInfo = api(moduleId).map("userInfo");
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Compares the current module's epochs with its server's: a changed user epoch drops the user
     * info and subscribed forums, a changed topic epoch the forums and subscribed topics. The
     * server's epochs are then stored.
     */
    public void refresh(String userEpoch, String topicEpoch) throws Exception {
        // Set before the network call and cleared in finally, so the flag drops even when the call
        // fails.
        refreshing = true;
        try {
            // Works on the current module, not on a module id argument.
            ForumModule module = getModule(appContext.moduleManager.currentModuleId);
            HashMap<String, Object> epochs = api(module.id).map("epochs");
            String newUserEpoch = (String) epochs.get("user_epoch");
            String newTopicEpoch = (String) epochs.get("topic_epoch");
            // Example: stored user epoch "4", server "5": the user info and subscribed forums are
            // dropped, and the next reads load them again.
            if (!newUserEpoch.equals(userEpoch)) {
                module.userInfo = null;
                subscribedForums.remove(module.id);
            }
            if (!newTopicEpoch.equals(topicEpoch)) {
                module.forums = null;
                subscribedTopics.remove(module.id);
            }
            // Reached only when nothing above threw, so a failed refresh leaves the stored epochs
            // as they were.
            appContext.syncStore.setEpochs(module, newUserEpoch, newTopicEpoch);
        } finally {
            refreshing = false;
        }
    }

    /** mode: "TOP" for pinned topics, "ANN" for announcements, "" for the others. */
    public List<ForumTopic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // Pages become offsets: page 2 with size 20 asks for 20 topics starting at 40.
        return api(moduleId).topics("topics", forumId, page * pageSize, pageSize, mode);
    }

    public List<ForumTopic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        // The server's list is fetched once and cut into pages here until the cache is cleared.
        List<ForumTopic> topics = subscribedTopics.get(moduleId);
        if (topics == null) {
            topics = api(moduleId).topics("subscribedTopics");
            subscribedTopics.put(moduleId, topics);
        }
        // Example: 45 topics and page size 20: page 2 gives items 40 to 44, and page 3 starts at
        // 45 and returns an empty list.
        int from = Math.min(page * pageSize, topics.size());
        // A copy, so callers can change it without touching the cache.
        return new ArrayList<ForumTopic>(topics.subList(from, Math.min(from + pageSize, topics.size())));
    }

    public void clearSubscribedTopics(long moduleId) {
        subscribedTopics.remove(moduleId);
    }

    public void syncSubscribedForums(long moduleId) throws Exception {
        // Replaces the cached subscribed forums with the server's current list.
        subscribedForums.put(moduleId, api(moduleId).forums("subscribedForums"));
        // a subscribed forum row opens through the forum tree
        forums(moduleId);
    }

    public List<Forum> getSubscribedForums(long moduleId) {
        List<Forum> forums = subscribedForums.get(moduleId);
        // Returns a new list even when nothing is cached, so callers may change it.
        return forums == null ? new ArrayList<Forum>() : new ArrayList<Forum>(forums);
    }

    public List<ForumTopic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // The name goes as UTF-8 bytes; a null user id is sent as an empty string.
        return api(moduleId).topics("participatedTopics", page * pageSize, pageSize, ForumApi.bytes(userName), userId == null ? "" : userId);
    }

    public List<ForumTopic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return api(moduleId).topics("unreadTopics", page * pageSize, pageSize);
    }

    public List<ForumTopic> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return api(moduleId).topics("latestTopics", page * pageSize, pageSize);
    }

    public List<ForumTopic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        // The query comes before the offset here, unlike in the other list calls.
        return api(moduleId).topics("search", ForumApi.bytes(query), page * pageSize, pageSize);
    }

    public ForumApi.Result<List<ForumTopic>> getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
        return userTopics(moduleId, "topicsStartedBy", userName, userId);
    }

    public ForumApi.Result<List<ForumTopic>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
        return userTopics(moduleId, "topicsRepliedBy", userName, userId);
    }

    private ForumApi.Result<List<ForumTopic>> userTopics(long moduleId, String method, String userName, String userId) throws Exception {
        // Returns the whole list with no paging. data is set even when the server reports failure,
        // and is empty if "topics" is missing.
        HashMap<String, Object> answer = api(moduleId).map(method, ForumApi.bytes(userName), userId == null ? "" : userId);
        ForumApi.Result<List<ForumTopic>> result = ForumApi.result(answer);
        result.data = ForumApi.toTopics(answer.get("topics"));
        return result;
    }

    public ForumApi.ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        // The cache is dropped before the call, so even a failed subscribe makes the next read
        // fetch again.
        clearSubscribedTopics(moduleId);
        return api(moduleId).action("subscribeTopic", topicId);
    }

    public ForumApi.ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        clearSubscribedTopics(moduleId);
        return api(moduleId).action("unsubscribeTopic", topicId);
    }

    /** On success the module keeps the credentials, and its user info is loaded anew. */
    public ForumApi.ActionResult signIn(long moduleId, String userName, String password) throws Exception {
        ForumApi.ActionResult result = api(moduleId).action("signIn", ForumApi.bytes(userName), ForumApi.bytes(password));
        // Credentials are stored only after the server accepts them; a refused sign-in leaves the
        // module as it was.
        if (result.success) {
            ForumModule module = getModule(moduleId);
            module.userName = userName;
            module.password = password;
            // Runs with a new ForumApi that already carries the stored credentials.
            loadUserInfo(moduleId);
        }
        return result;
    }

    public ForumApi.ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        return api(moduleId).action("newTopic", forumId, ForumApi.bytes(subject), ForumApi.bytes(body));
    }

    /** recipients: user names separated by commas. */
    public ForumApi.ActionResult newConversation(long moduleId, String recipients, String subject, String body) throws Exception {
        return api(moduleId).action("newConversation", ForumApi.bytes(recipients), ForumApi.bytes(subject), ForumApi.bytes(body));
    }

    public ForumApi.Result<ConversationList> getConversations(long moduleId, int page, int pageSize) throws Exception {
        // Uses the same offset paging as the topic lists.
        HashMap<String, Object> answer = api(moduleId).map("conversations", page * pageSize, pageSize);
        ForumApi.Result<ConversationList> result = ForumApi.result(answer);
        // data stays null when the server refuses, so callers check success first.
        if (result.success) {
            result.data = new ConversationList();
            result.data.conversations = ForumApi.toConversations(answer.get("list"));
        }
        return result;
    }
}
