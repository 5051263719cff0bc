/*
 * Holds the per-server state that ForumManager reads and fills. config and userInfo come from
 * server answers, and forums is loaded on first use. The credentials decide whether ForumApi signs
 * its calls with basic auth.
 */
package app.common.data.model;

import java.util.HashMap;
import java.util.List;

/**
 * One forum the app is joined to: its server's address and what the app has loaded from it.
 */
public class ForumModule {
    public long id;
    /** The forum's web address; its server answers XML-RPC there. */
    public String address;
    public List<Forum> forums;
    public HashMap<String, Object> config;
    public HashMap<String, Object> userInfo;
    /** The signed-in user's credentials; null while signed out. */
    public String userName;
    public String password;

    public boolean isSignedIn() {
        // Being signed in is judged by userName alone; password is not checked.
        return userName != null;
    }

    public boolean isGuestSearchEnabled() {
        // Missing config, or a key that is absent or not Boolean.TRUE, counts as off.
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }

    public boolean isUnreadSupported() {
        return config != null && Boolean.TRUE.equals(config.get("unread"));
    }
}
