/*
 * Wraps one XmlRpcClient set up for a module and turns the server's loosely typed answers into
 * model objects. Every call puts "forum." before the method name. map, topics, forums and action
 * send the call, and the static converters read the returned structs with helpers that decode
 * byte[] text, read missing counts as 0 and missing flags as false. ForumManager makes a new
 * instance for each call, so the credentials in force are those on the module when it is built.
 */
package app.common.forum;

import android.net.Uri;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.common.data.model.Forum;
import app.common.data.model.ForumModule;
import app.common.data.model.ForumTopic;
import app.core.model.forum.Conversation;

/**
 * The client of a forum's server: XML-RPC over HTTP at the module's address, as the signed-in
 * user (HTTP basic auth) or as a guest. Text travels as base64 bytes (UTF-8).
 */
public class ForumApi {
    /**
     * Outcome of a call the server may refuse: success and message come from "result" and
     * "result_text", and data stays null until the caller fills it.
     */
    public static class Result<T> {
        public boolean success;
        public String message;
        public T data;
    }

    /**
     * Outcome of a call whose answer carries only "result" and "result_text".
     */
    public static class ActionResult {
        public boolean success;
        public String message;
    }

    /**
     * Owned by this instance; its config is set once in the constructor and never changed.
     */
    private final XmlRpcClient client = new XmlRpcClient();

    public ForumApi(ForumModule module) throws MalformedURLException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // Throws MalformedURLException when the module's address is not a valid URL, so no
        // instance can exist for such a module.
        config.setServerURL(new URL(module.address));
        // Without a user name no credentials are set, and every call goes out as a guest.
        if (module.isSignedIn()) {
            config.setBasicUserName(module.userName);
            config.setBasicPassword(module.password);
        }
        client.setConfig(config);
    }

    /**
     * Builds the topic's web link from the module address: topicId 42, forumId 7 and title "Hi
     * there" give address/topic/42?forum=7&title=Hi%20there, with Uri encoding the path and query
     * values.
     */
    public static String getTopicUrl(ForumModule module, String topicId, String title, String forumId, boolean isAnnouncement) {
        Uri.Builder builder = Uri.parse(module.address).buildUpon().appendPath("topic").appendPath(topicId)
                .appendQueryParameter("forum", forumId).appendQueryParameter("title", title);
        // Announcements get an extra announcement=1 parameter; other topics get none.
        if (isAnnouncement) {
            builder.appendQueryParameter("announcement", "1");
        }
        return builder.build().toString();
    }

    /**
     * Calls the method and casts the answer to a struct map; map("config") calls forum.config. An
     * answer that is not a map throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> map(String method, Object... params) throws XmlRpcException {
        return (HashMap<String, Object>) client.execute("forum." + method, params);
    }

    /**
     * Calls the method and converts its answer with toTopics.
     */
    public List<ForumTopic> topics(String method, Object... params) throws XmlRpcException {
        return toTopics(client.execute("forum." + method, params));
    }

    /**
     * Calls the method with no parameters and maps each struct of the returned array to a Forum;
     * forum_name may arrive as bytes and is decoded.
     */
    public List<Forum> forums(String method) throws XmlRpcException {
        List<Forum> forums = new ArrayList<Forum>();
        for (Object o : (Object[]) client.execute("forum." + method, new Object[0])) {
            Map<?, ?> m = (Map<?, ?>) o;
            Forum forum = new Forum();
            forum.id = (String) m.get("forum_id");
            forum.name = text(m.get("forum_name"));
            forum.parentId = (String) m.get("parent_id");
            forum.isCategory = flag(m, "is_category");
            forum.hasNewPosts = flag(m, "new_post");
            forums.add(forum);
        }
        return forums;
    }

    /**
     * Reads the same two keys as result, for calls that return no data.
     */
    public ActionResult action(String method, Object... params) throws XmlRpcException {
        HashMap<String, Object> m = map(method, params);
        ActionResult result = new ActionResult();
        result.success = flag(m, "result");
        result.message = text(m.get("result_text"));
        return result;
    }

    /** The answer to a call the server may refuse: "result", "result_text"; the caller sets data. */
    public static <T> Result<T> result(Map<?, ?> m) {
        // T is inferred from the assignment, so this one helper serves every data type.
        Result<T> result = new Result<T>();
        result.success = flag(m, "result");
        result.message = text(m.get("result_text"));
        return result;
    }

    /**
     * Converts an array of topic structs. A null answer gives an empty list, and each element must
     * be a map.
     */
    public static List<ForumTopic> toTopics(Object array) {
        List<ForumTopic> topics = new ArrayList<ForumTopic>();
        if (array == null) {
            return topics;
        }
        for (Object o : (Object[]) array) {
            Map<?, ?> m = (Map<?, ?>) o;
            ForumTopic topic = new ForumTopic();
            topic.forumId = (String) m.get("forum_id");
            topic.topicId = (String) m.get("topic_id");
            topic.title = text(m.get("title"));
            topic.authorName = text(m.get("author_name"));
            topic.authorDisplayName = text(m.get("author_display_name"));
            topic.authorLoginName = text(m.get("author_login_name"));
            topic.shortContent = text(m.get("short_content"));
            // Only the text fields pass through text. Ids and icon_url are cast as plain strings,
            // and the dates as the Date values the library returns for XML-RPC dateTime.
            topic.avatarUrl = (String) m.get("icon_url");
            topic.postTime = (Date) m.get("post_time");
            topic.lastReplyTime = (Date) m.get("last_reply_time");
            // Missing counts become 0 through count; missing flags become false through flag.
            topic.replyCount = count(m, "reply_number");
            topic.viewCount = count(m, "view_number");
            topic.likeCount = count(m, "like_number");
            topic.isSticky = flag(m, "is_sticky");
            topic.isAnnouncement = flag(m, "is_announcement");
            topic.isClosed = flag(m, "is_closed");
            topic.isDeleted = flag(m, "is_deleted");
            topic.isUnread = flag(m, "new_post");
            topic.isSubscribed = flag(m, "is_subscribed");
            topic.canSubscribe = flag(m, "can_subscribe");
            topic.canClose = flag(m, "can_close");
            topic.canStick = flag(m, "can_stick");
            topic.canDelete = flag(m, "can_delete");
            topic.canMove = flag(m, "can_move");
            topic.canRename = flag(m, "can_rename");
            topic.canApprove = flag(m, "can_approve");
            topics.add(topic);
        }
        return topics;
    }

    /**
     * Converts an array of conversation structs; participants keeps the server's nested map as it
     * is, hence the unchecked cast.
     */
    @SuppressWarnings("unchecked")
    public static List<Conversation> toConversations(Object array) {
        List<Conversation> conversations = new ArrayList<Conversation>();
        for (Object o : (Object[]) array) {
            Map<?, ?> m = (Map<?, ?>) o;
            Conversation conversation = new Conversation();
            conversation.id = (String) m.get("conv_id");
            conversation.authorId = (String) m.get("author_id");
            conversation.title = text(m.get("title"));
            conversation.time = (Date) m.get("last_time");
            conversation.participants = (HashMap<String, Object>) m.get("participants");
            conversations.add(conversation);
        }
        return conversations;
    }

    /**
     * Text sent as base64 arrives as byte[] and is decoded as UTF-8. A String passes through, null
     * stays null, and any other type throws ClassCastException.
     */
    public static String text(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
    }

    /**
     * Encodes outgoing text as UTF-8 bytes so the library sends it as base64; null becomes an
     * empty array instead of failing.
     */
    public static byte[] bytes(String value) {
        return (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * True only for Boolean.TRUE; a missing key, false and any non-Boolean value all read as
     * false.
     */
    private static boolean flag(Map<?, ?> m, String key) {
        return Boolean.TRUE.equals(m.get(key));
    }

    /**
     * A missing count reads as 0; a present value must be an Integer, or the cast throws.
     */
    private static int count(Map<?, ?> m, String key) {
        Object value = m.get(key);
        return value == null ? 0 : (Integer) value;
    }
}
