/*
 * One entry of a forum tree, as ForumApi.forums builds it from a server answer.
 */
package app.common.data.model;

public class Forum {
    public String id;
    public String name;
    /** "-1" for a forum at the top of the index. */
    public String parentId;
    /** A category holds forums, not topics. */
    public boolean isCategory;
    public boolean hasNewPosts;
}
