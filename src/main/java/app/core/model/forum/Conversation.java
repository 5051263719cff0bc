/*
 * One conversation summary as ForumApi.toConversations fills it, with participants kept as the
 * server's raw map.
 */
package app.core.model.forum;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
    public String id;
    public String authorId;
    /** User id to that user's map: "username" as bytes, "icon_url". */
    public HashMap<String, Object> participants;
    public String title;
    public Date time;
}
