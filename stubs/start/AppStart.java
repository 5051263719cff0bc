package start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.udemy.free.study.courses.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Date;

import forumserver.StubForumServer;

/**
 * The start command (see README): the stand-in forum server with a little seed data, then
 * MainActivity as the launcher starts it; what the screen shows is saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StubForumServer server = new StubForumServer();
        server.addUser("u1", "anna", "secret");
        server.addUser("u2", "ben", "secret");
        server.addForum("c1", "Courses", "-1", true);
        server.addForum("f1", "Programming", "c1", false);
        server.addForum("f2", "Design", "c1", false);
        String[] titles = {"Which Java course first?", "Free UX design classes", "Python for data science",
                "Study group for algorithms", "Best courses for beginners"};
        for (int i = 0; i < titles.length; i++) {
            StubForumServer.Topic topic = server.addTopic("t" + (i + 1), i % 2 == 0 ? "f1" : "f2", titles[i],
                    i % 2 == 0 ? "u1" : "u2", new Date(System.currentTimeMillis() - (i + 1) * 3600000L));
            topic.content = "Share what worked for you.";
            topic.viewCount = 10 * (i + 1);
            topic.replies.add("u2");
        }
        server.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.forum_address)).getPort());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(20);
            }
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }
}
