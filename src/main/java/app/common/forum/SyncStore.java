/*
 * Persists the epochs that ForumManager.refresh writes, in a private shared-preferences file with
 * one pair of keys per module id.
 */
package app.common.forum;

import android.content.Context;
import android.content.SharedPreferences;

import app.common.data.model.ForumModule;

/**
 * The user and topic epochs last seen from each module's server.
 */
public class SyncStore {
    private final SharedPreferences preferences;

    public SyncStore(Context context) {
        preferences = context.getSharedPreferences("sync_store", Context.MODE_PRIVATE);
    }

    public String getUserEpoch(ForumModule module) {
        return preferences.getString("user_epoch_" + module.id, "");
    }

    public String getTopicEpoch(ForumModule module) {
        return preferences.getString("topic_epoch_" + module.id, "");
    }

    public void setEpochs(ForumModule module, String userEpoch, String topicEpoch) {
        // Both keys go in one edit applied together; apply updates memory at once and writes to
        // disk in the background.
        preferences.edit().putString("user_epoch_" + module.id, userEpoch)
                .putString("topic_epoch_" + module.id, topicEpoch).apply();
    }
}
