/*
 * A flat record of one topic as ForumApi.toTopics fills it: text decoded from UTF-8, counts that
 * default to 0 and flags that default to false when the server leaves them out, and the server's
 * permission flags in the can fields.
 */
package app.common.data.model;

import java.util.Date;

public class ForumTopic {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isUnread;
    public boolean isSubscribed;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorName;
    public String authorDisplayName;
    public String authorLoginName;
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String avatarUrl;
    public boolean canSubscribe;
    public boolean canClose;
    public boolean canStick;
    public boolean canDelete;
    public boolean canMove;
    public boolean canRename;
    public boolean canApprove;
}
