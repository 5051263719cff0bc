/*
 * Enums naming the topic list modes and the screens the app refers to.
 */
package app.common.constant;

public class Constants {
    public enum DisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    public enum Screen {
        FeedArticleView
    }
}
