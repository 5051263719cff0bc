/*
 * Base class for Robolectric tests of the app. Before each test it starts the forum server on the
 * port of the app's forum address; after each test it stops the server. Helpers add data, sign in,
 * launch MainActivity, idle the main looper, drive forms and menus and find the fragment shown in
 * a frame. Tests call seed helpers before launch, so the screens load the data that was added.
 */
package com.wellaren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.udemy.free.study.courses.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;

import forumserver.StubForumServer;

/**
 * Starts the stand-in forum server on the app's forum address with the test's own data; runs
 * background tasks in place, so that idling the main looper finishes them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final StubForumServer server = new StubForumServer();
    protected ApplicationContext app;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Runs each task's work on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only the port is taken from the address, so the app's requests reach this server.
        server.start(Uri.parse(app.getString(R.string.forum_address)).getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    protected static Date minutesAgo(int minutes) {
        // Subtracts whole minutes in milliseconds; the long multiply keeps large minute counts
        // from overflowing int.
        return new Date(System.currentTimeMillis() - minutes * 60000L);
    }

    /** A forum "f1" with topics "t1" (newest) to "t<count>", by the user "u1" (anna). */
    protected void seedTopics(int count) {
        // The same user name and password are used later by signIn.
        server.addUser("u1", "anna", "secret");
        // A top-level, non-category forum, since "-1" is the index id used by browsing.
        server.addForum("f1", "General", "-1", false);
        for (int i = 1; i <= count; i++) {
            // Topic i is i minutes old, so t1 is the newest.
            server.addTopic("t" + i, "f1", "Topic " + i, "u1", minutesAgo(i));
        }
    }

    protected void signIn() throws Exception {
        // Goes straight to the forum manager, bypassing the sign-in form.
        app.forumManager.signIn(app.moduleManager.currentModuleId, "anna", "secret");
    }

    protected MainActivity launch() {
        // setup() runs create, start and resume; the idle then finishes any loads they began.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills in and sends the form MainActivity started for a result; hands the result back. */
    protected void submitForm(String... values) throws Exception {
        // Peeks the last startActivityForResult intent without consuming it; it is reused below as
        // the request intent.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        int[] fields = {R.id.form_field_1, R.id.form_field_2, R.id.form_field_3};
        // Values fill the fields in order; more than three would run past the array.
        for (int i = 0; i < values.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        form.findViewById(R.id.form_submit).performClick();
        idle();
        // The form finishes only when the server reports success, so a failed submit stops the
        // test here.
        assertTrue(form.isFinishing());
        // Hands the form's result code back as if Android had returned it.
        shadowOf(activity).receiveResult(intent, shadowOf(form).getResultCode(), null);
        idle();
    }

    protected void clickMenu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** The fragment in MainActivity's forum frame (R.id.forum_topic_root_frame or the browse one). */
    protected Fragment screen(int frame) {
        // Assumes MainActivity holds a fragment tagged "root" whose child manager owns the forum
        // frames.
        return activity.getSupportFragmentManager().findFragmentByTag("root").getChildFragmentManager().findFragmentById(frame);
    }
}
