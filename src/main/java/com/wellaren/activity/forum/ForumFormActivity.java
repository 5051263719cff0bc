/*
 * Base screen for the forum's short forms. onCreate shows up to three of a layout's fixed text
 * fields, as many as the subclass gives hints for, and labels the button. A click copies the field
 * texts, in hint order, into a SubmitTask. The task calls the subclass's submit off the main
 * thread and then either closes the screen with result 1 or shows a toast. Subclasses rely on
 * fields holding exactly one entry per hint, so they may touch them only after super.onCreate.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.udemy.free.study.courses.R;
import com.wellaren.context.ApplicationContext;

import app.common.forum.ForumApi;
import app.common.ui.BackgroundTask;
import app.common.util.Logger;

/**
 * A form sent to the forum of "ARG_MODULE_ID": on success the screen ends with result 1, else the
 * server's message (or the standard error) shows.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    /**
     * Set in onCreate, so submit can use it in subclasses.
     */
    protected ApplicationContext appContext;
    /**
     * Read from the launching intent; 0 when the extra is missing.
     */
    protected long moduleId;
    /**
     * Same length and order as getFieldHints(), so fields[i] is the field for hints[i].
     */
    protected EditText[] fields;

    /** The hints of the fields shown, in order (at most three). */
    protected abstract int[] getFieldHints();

    /**
     * A string resource id for the button's text.
     */
    protected abstract int getSubmitText();

    /**
     * Runs on the background thread, with values in hint order; any exception it throws is treated
     * like a failed result.
     */
    protected abstract ForumApi.ActionResult submit(String[] values) throws Exception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_form);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        // The layout always has three fields; those past the hints are hidden. For example, two
        // hints show fields 1 and 2 and set field 3 to GONE.
        int[] ids = {R.id.form_field_1, R.id.form_field_2, R.id.form_field_3};
        int[] hints = getFieldHints();
        fields = new EditText[hints.length];
        for (int i = 0; i < ids.length; i++) {
            EditText field = findViewById(ids[i]);
            if (i < hints.length) {
                field.setHint(hints[i]);
                fields[i] = field;
            } else {
                field.setVisibility(View.GONE);
            }
        }
        Button button = findViewById(R.id.form_submit);
        button.setText(getSubmitText());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The texts are read on the main thread at click time, so the background task
                // never touches a view.
                String[] values = new String[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    values[i] = fields[i].getText().toString();
                }
                new SubmitTask().execute(values);
            }
        });
    }

    public class SubmitTask extends BackgroundTask<String, Void, ForumApi.ActionResult> {
        @Override
        public ForumApi.ActionResult doInBackground(String... values) {
            try {
                return submit(values);
            } catch (Exception ex) {
                Logger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumApi.ActionResult result) {
            // Only a non-null result with success set closes the form; the caller sees result code
            // 1.
            if (result != null && result.success) {
                setResult(1);
                finish();
            } else {
                // A failed result with an empty message falls back to the standard error text as
                // well.
                String message = result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message);
                Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
