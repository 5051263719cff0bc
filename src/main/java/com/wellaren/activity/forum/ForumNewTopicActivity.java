/*
 * Form that posts a new topic: subject and message go to the forum manager, together with the
 * module and the forum id that the launching intent carries.
 */
package com.wellaren.activity.forum;

import com.udemy.free.study.courses.R;

import app.common.forum.ForumApi;

/** A new topic in the forum "ARG_FORUM_ID". */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected int[] getFieldHints() {
        return new int[]{R.string.subject, R.string.message};
    }

    @Override
    protected int getSubmitText() {
        return R.string.send;
    }

    @Override
    protected ForumApi.ActionResult submit(String[] values) throws Exception {
        // The forum id is read from the intent at submit time, on the background thread; values[0]
        // is the subject and values[1] the message.
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }
}
