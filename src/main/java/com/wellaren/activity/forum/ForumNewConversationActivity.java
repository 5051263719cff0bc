/*
 * Form that starts a forum conversation: three fields (recipients, subject, message) are sent, in
 * that order, to the forum manager for the module the form was opened with.
 */
package com.wellaren.activity.forum;

import com.udemy.free.study.courses.R;

import app.common.forum.ForumApi;

/** A new conversation with the recipients (user names separated by commas). */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected int[] getFieldHints() {
        return new int[]{R.string.recipients, R.string.subject, R.string.message};
    }

    @Override
    protected int getSubmitText() {
        return R.string.send;
    }

    @Override
    protected ForumApi.ActionResult submit(String[] values) throws Exception {
        // The indexes follow getFieldHints: 0 recipients, 1 subject, 2 message.
        return appContext.forumManager.newConversation(moduleId, values[0], values[1], values[2]);
    }
}
