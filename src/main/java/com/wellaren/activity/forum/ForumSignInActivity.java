/*
 * Forum sign-in form with a user name and a password field; the two values are sent to the forum
 * manager for the module the form was opened with.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import com.udemy.free.study.courses.R;

import app.common.forum.ForumApi;

public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // fields is filled by the base onCreate, so the password field can only be changed after
        // this call.
        super.onCreate(savedInstanceState);
        // Masks the second field, the password.
        fields[1].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    protected int[] getFieldHints() {
        return new int[]{R.string.user_name, R.string.password};
    }

    @Override
    protected int getSubmitText() {
        return R.string.sign_in;
    }

    @Override
    protected ForumApi.ActionResult submit(String[] values) throws Exception {
        return appContext.forumManager.signIn(moduleId, values[0], values[1]);
    }
}
