/*
 * Runs the real launch sequence against the local HTTPS content server and saves two screenshots.
 * It starts the server and creates the Firebase init provider. It then opens the activity named by
 * the package's launch intent, lets the splash delay pass, and opens the activity the splash
 * started. After waiting for downloads, it draws that screen. The finally block stops the server
 * even when a step fails, which frees port 443. Native graphics mode and the fixed
 * w411dp-h731dp-xhdpi screen give the decor view real pixels and a fixed size.
 */
package ru.garsalor.audiobooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.provider.FirebaseInitProvider;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import contentserver.ContentServer;

/**
 * The start, with Robolectric as the host: run by the README's start command, not by the plain
 * test run. Writes target/start-1-splash.png and target/start-2-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        HttpsServer server = ContentServer.start(ContentServer.FILES);
        try {
            // A device starts the app's content providers before its first activity.
            Robolectric.setupContentProvider(FirebaseInitProvider.class,
                    "ru.garsalor.audiobooks.firebaseinitprovider");
            Context context = RuntimeEnvironment.getApplication();
            // The activity class comes from the manifest's launcher entry instead of being named
            // here.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity splash = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
            screenshot(splash, "target/start-1-splash.png");

            // This moves the main looper clock on by one second, so the splash's delayed start of
            // the next activity runs.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Intent next = shadowOf(splash).getNextStartedActivity();
            Activity main = Robolectric.buildActivity(activityClass(next), next).setup().get();
            // Downloads run on background threads and report back through the main looper.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            screenshot(main, "target/start-2-main.png");
        } finally {
            server.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // The unchecked cast assumes the intent's component names an Activity subclass.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    static void screenshot(Activity activity, String fileName) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so setup() must have run layout first;
        // a zero width would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
