/*
 * A shared selection passed between the list screens and MainActivity, which reads it to open a
 * topic or conversation.
 */
package app.common.forum;

import app.common.data.model.ForumListItem;
import app.core.model.forum.Conversation;

/**
 * What the user picked last, for the screen that opens it.
 */
public class ForumState {
    public ForumListItem selectedItem;
    public Conversation selectedConversation;
}
