/*
 * Holds one page of conversations from ForumManager.getConversations.
 */
package app.core.model.forum;

import java.util.List;

public class ConversationList {
    public List<Conversation> conversations;
}
