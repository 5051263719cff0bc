package forumserver;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * STAND-IN for the forum's server, which can't be had here: a small XML-RPC server (Apache
 * xmlrpc-server) over an in-memory forum, answering the calls that app.common.forum.ForumApi makes
 * ("forum.*") from that state. Forums with parents and categories, topics with flags and counts,
 * users with passwords (HTTP basic auth marks the signed-in user), subscriptions, read state,
 * conversations, and a user and a topic epoch that move when that data changes. Text travels as
 * UTF-8 bytes (base64). Tests and the start command give it its data with the add* methods.
 */
public class StubForumServer implements XmlRpcHandlerMapping {
    public static class User {
        public String id, name, password, iconUrl;
        public final Set<String> subscribedTopics = new HashSet<>(), subscribedForums = new HashSet<>(), readTopics = new HashSet<>();
    }

    public static class Forum {
        public String id, name, parentId;
        public boolean isCategory;
    }

    public static class Topic {
        public String id, forumId, title, authorId, content;
        public boolean sticky, announcement, closed, deleted;
        public int viewCount, likeCount;
        public Date postTime, lastReplyTime;
        /** Ids of the users who replied, one entry a reply. */
        public final List<String> replies = new ArrayList<>();
    }

    public static class Conversation {
        public String id, authorId, title;
        public Date time;
        public final List<String> participantIds = new ArrayList<>();
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Forum> forums = new LinkedHashMap<>();
    public final List<Topic> topics = new ArrayList<>();
    public final List<Conversation> conversations = new ArrayList<>();
    public boolean guestSearch = true, unreadSupported = true;
    public int userEpoch = 1, topicEpoch = 1;
    private WebServer webServer;
    private ServerSocket socket;

    public void start(int port) throws Exception {
        webServer = new WebServer(port, InetAddress.getLoopbackAddress()) {
            @Override
            protected ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
                return socket = super.createServerSocket(port, backlog, address);
            }
        };
        webServer.getXmlRpcServer().setHandlerMapping(this);
        webServer.start();
    }

    /** Stops at once: WebServer alone goes on accepting until its accept() times out (4 s). */
    public void stop() throws IOException {
        webServer.shutdown();
        socket.close();
    }

    public User addUser(String id, String name, String password) {
        User user = new User();
        user.id = id;
        user.name = name;
        user.password = password;
        users.put(id, user);
        return user;
    }

    public Forum addForum(String id, String name, String parentId, boolean isCategory) {
        Forum forum = new Forum();
        forum.id = id;
        forum.name = name;
        forum.parentId = parentId;
        forum.isCategory = isCategory;
        forums.put(id, forum);
        return forum;
    }

    public Topic addTopic(String id, String forumId, String title, String authorId, Date postTime) {
        Topic topic = new Topic();
        topic.id = id;
        topic.forumId = forumId;
        topic.title = title;
        topic.authorId = authorId;
        topic.postTime = postTime;
        topics.add(topic);
        return topic;
    }

    public Conversation addConversation(String id, String authorId, String title, Date time, String... participantIds) {
        Conversation conversation = new Conversation();
        conversation.id = id;
        conversation.authorId = authorId;
        conversation.title = title;
        conversation.time = time;
        conversation.participantIds.addAll(List.of(participantIds));
        conversations.add(conversation);
        return conversation;
    }

    /**
     * Returns the same handler for every name, including unknown ones. Apache's
     * XmlRpcHandlerMapping contract has getHandler throw XmlRpcNoSuchHandlerException for an
     * invalid handler name instead. Here an unknown method is only caught later, in execute's
     * default branch, as a plain XmlRpcException.
     */
    @Override
    public XmlRpcHandler getHandler(String handlerName) {
        return this::execute;
    }

    private synchronized Object execute(XmlRpcRequest request) throws XmlRpcException {
        XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
        User user = byName(config.getBasicUserName());
        if (user != null && !user.password.equals(config.getBasicPassword())) {
            user = null;
        }
        final User me = user;
        if (me == null && request.getMethodName().matches("forum\\.(subscribed|unread).*")) {
            throw new XmlRpcException("Sign in first");
        }
        String method = request.getMethodName().replaceFirst("^forum\\.", "");
        switch (method) {
            case "config":
                return map("guest_search", guestSearch, "unread", unreadSupported);
            case "epochs":
                return map("user_epoch", String.valueOf(userEpoch), "topic_epoch", String.valueOf(topicEpoch));
            case "signIn": {
                User found = byName(text(request, 0));
                boolean ok = found != null && found.password.equals(text(request, 1));
                return result(ok, ok ? "" : "Wrong user name or password");
            }
            case "userInfo":
                return me == null ? map() : map("user_id", me.id, "username", bytes(me.name));
            case "forums":
                return forumList(f -> true, me);
            case "subscribedForums":
                return forumList(f -> me.subscribedForums.contains(f.id), me);
            case "topics": {
                String forumId = (String) request.getParameter(0), mode = (String) request.getParameter(3);
                return topicList(t -> t.forumId.equals(forumId) && t.sticky == mode.equals("TOP")
                        && t.announcement == mode.equals("ANN"), me, request, 1);
            }
            case "latestTopics":
                return topicList(t -> true, me, request, 0);
            case "subscribedTopics":
                return topicList(t -> me.subscribedTopics.contains(t.id), me, null, 0);
            case "unreadTopics":
                return topicList(t -> !me.readTopics.contains(t.id), me, request, 0);
            case "participatedTopics": {
                User of = find(text(request, 2), (String) request.getParameter(3), me);
                if (of == null) {
                    throw new XmlRpcException("No such user");
                }
                return topicList(t -> t.authorId.equals(of.id) || t.replies.contains(of.id), me, request, 0);
            }
            case "topicsStartedBy":
            case "topicsRepliedBy": {
                User of = find(text(request, 0), (String) request.getParameter(1), null);
                if (of == null) {
                    return result(false, "No such user");
                }
                Predicate<Topic> by = method.equals("topicsStartedBy") ? t -> t.authorId.equals(of.id) : t -> t.replies.contains(of.id);
                Map<String, Object> answer = result(true, "");
                answer.put("topics", topicList(by, me, null, 0));
                return answer;
            }
            case "search": {
                if (me == null && !guestSearch) {
                    throw new XmlRpcException("Sign in to search");
                }
                String query = text(request, 0).toLowerCase();
                return topicList(t -> (t.title + " " + t.content).toLowerCase().contains(query), me, request, 1);
            }
            case "subscribeTopic":
            case "unsubscribeTopic": {
                String topicId = (String) request.getParameter(0);
                if (me == null || topic(topicId) == null) {
                    return result(false, me == null ? "Sign in first" : "No such topic");
                }
                if (method.equals("subscribeTopic")) {
                    me.subscribedTopics.add(topicId);
                } else {
                    me.subscribedTopics.remove(topicId);
                }
                userEpoch++;
                return result(true, "");
            }
            case "newTopic": {
                Forum forum = forums.get((String) request.getParameter(0));
                if (me == null || forum == null || forum.isCategory || text(request, 1).isEmpty()) {
                    return result(false, me == null ? "Sign in first" : "A subject and an open forum are needed");
                }
                Topic topic = addTopic("t" + (topics.size() + 1), forum.id, text(request, 1), me.id, new Date());
                topic.content = text(request, 2);
                topicEpoch++;
                return result(true, "");
            }
            case "conversations": {
                if (me == null) {
                    return result(false, "Sign in first");
                }
                List<Object> list = new ArrayList<>();
                for (Conversation c : sortedConversations()) {
                    if (c.participantIds.contains(me.id)) {
                        list.add(conversation(c));
                    }
                }
                Map<String, Object> answer = result(true, "");
                answer.put("list", page(list, request, 0));
                return answer;
            }
            case "newConversation": {
                if (me == null) {
                    return result(false, "Sign in first");
                }
                List<String> ids = new ArrayList<>(List.of(me.id));
                for (String name : text(request, 0).split(",")) {
                    User recipient = byName(name.trim());
                    if (recipient == null) {
                        return result(false, "No such user: " + name.trim());
                    }
                    ids.add(recipient.id);
                }
                addConversation("c" + (conversations.size() + 1), me.id, text(request, 1), new Date(), ids.toArray(new String[0]));
                userEpoch++;
                return result(true, "");
            }
            default:
                throw new XmlRpcException("No such method: " + request.getMethodName());
        }
    }

    private User byName(String name) {
        for (User user : users.values()) {
            if (user.name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    /** The user of that id, else of that name, else the fallback when neither is given. */
    private User find(String name, String id, User fallback) {
        if (!id.isEmpty()) {
            return users.get(id);
        }
        return name.isEmpty() ? fallback : byName(name);
    }

    private Topic topic(String id) {
        for (Topic topic : topics) {
            if (topic.id.equals(id)) {
                return topic;
            }
        }
        return null;
    }

    private static Date last(Topic topic) {
        return topic.lastReplyTime != null ? topic.lastReplyTime : topic.postTime;
    }

    private Object[] forumList(Predicate<Forum> filter, User me) {
        List<Object> list = new ArrayList<>();
        for (Forum f : forums.values()) {
            if (filter.test(f)) {
                boolean newPosts = false;
                for (Topic t : topics) {
                    newPosts |= t.forumId.equals(f.id) && me != null && !me.readTopics.contains(t.id);
                }
                list.add(map("forum_id", f.id, "forum_name", bytes(f.name), "parent_id", f.parentId,
                        "is_category", f.isCategory, "new_post", newPosts));
            }
        }
        return list.toArray();
    }

    /** The matching topics, latest first; paged by the request's start and count at index at. */
    private Object[] topicList(Predicate<Topic> filter, User me, XmlRpcRequest request, int at) {
        List<Topic> sorted = new ArrayList<>(topics);
        sorted.sort((a, b) -> last(b).compareTo(last(a)));
        List<Object> list = new ArrayList<>();
        for (Topic t : sorted) {
            if (filter.test(t)) {
                User author = users.get(t.authorId);
                Map<String, Object> m = map("forum_id", t.forumId, "topic_id", t.id, "title", bytes(t.title),
                        "author_name", bytes(author == null ? t.authorId : author.name), "post_time", t.postTime,
                        "reply_number", t.replies.size(), "view_number", t.viewCount, "like_number", t.likeCount,
                        "is_sticky", t.sticky, "is_announcement", t.announcement, "is_closed", t.closed,
                        "is_deleted", t.deleted, "new_post", me != null && !me.readTopics.contains(t.id),
                        "is_subscribed", me != null && me.subscribedTopics.contains(t.id), "can_subscribe", me != null);
                if (t.lastReplyTime != null) {
                    m.put("last_reply_time", t.lastReplyTime);
                }
                if (t.content != null) {
                    m.put("short_content", bytes(t.content));
                }
                if (author != null && author.iconUrl != null) {
                    m.put("icon_url", author.iconUrl);
                }
                list.add(m);
            }
        }
        return request == null ? list.toArray() : page(list, request, at);
    }

    private List<Conversation> sortedConversations() {
        List<Conversation> sorted = new ArrayList<>(conversations);
        sorted.sort((a, b) -> b.time.compareTo(a.time));
        return sorted;
    }

    private Map<String, Object> conversation(Conversation c) {
        Map<String, Object> participants = new HashMap<>();
        for (String id : c.participantIds) {
            User user = users.get(id);
            if (user != null) {
                Map<String, Object> data = map("username", bytes(user.name));
                if (user.iconUrl != null) {
                    data.put("icon_url", user.iconUrl);
                }
                participants.put(id, data);
            }
        }
        return map("conv_id", c.id, "author_id", c.authorId, "title", bytes(c.title), "last_time", c.time,
                "participants", participants);
    }

    private static Object[] page(List<Object> list, XmlRpcRequest request, int at) {
        int start = Math.min((Integer) request.getParameter(at), list.size());
        int end = Math.min(start + (Integer) request.getParameter(at + 1), list.size());
        return list.subList(start, end).toArray();
    }

    private static Map<String, Object> result(boolean ok, String text) {
        return map("result", ok, "result_text", bytes(text));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String text(XmlRpcRequest request, int index) {
        return new String((byte[]) request.getParameter(index), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
