/*
 * Inherits every topic field; type says which kind the row is, and forumName names a forum.
 */
package app.common.data.model;

/**
 * One row of a topic list: a forum or a topic.
 */
public class ForumListItem extends ForumTopic {
    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String forumName;
}
