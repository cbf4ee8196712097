/*
 * Shared set-up for the Robolectric tests. start() resets Firebase state and makes AsyncTask work
 * run synchronously, and must run before any activity is built. The other helpers read and write
 * app files through FileStore, bind PlayService and pass it the commands the app started, and copy
 * the served files.
 */
package ru.garsalor.audiobooks;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import contentserver.ContentServer;
import ru.garsalor.audiobooks.utils.FileStore;
import ru.garsalor.audiobooks.services.PlayService;

/**
 * The host's part of a test run: a fresh process's Firebase, its init provider started as a device
 * starts it, and AsyncTask work run in place, so a test reads its results after idling the main
 * looper.
 */
class Host {
    static void start() {
        // Tests share one JVM; a device would start each run with no Firebase state left over.
        FirebaseApp.clearInstancesForTest();
        try {
            // The topics store is cached in a static weak reference, and clearing it stops an
            // earlier test's store from being reused. A missing class or field fails the test
            // instead of letting it run on stale state.
            Field topics = Class.forName("com.google.firebase.messaging.TopicsStore")
                    .getDeclaredField("topicsStoreWeakReference");
            topics.setAccessible(true);
            topics.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "ru.garsalor.audiobooks.firebaseinitprovider");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String read(String fileName) {
        return new FileStore().readFile(context(), fileName);
    }

    static void store(String fileName, String text) {
        new FileStore().writeFile(text, context(), fileName);
    }

    static long now() {
        // Seconds, not milliseconds, to match the stored "lastdate" settings that the tests
        // compare against.
        return System.currentTimeMillis() / 1000;
    }

    /** The URL of a text view's link. */
    static String link(TextView textView) {
        // Returns the first URLSpan's URL. A text with no link throws
        // ArrayIndexOutOfBoundsException, and a plain String text throws ClassCastException.
        return ((Spanned) textView.getText()).getSpans(0, textView.length(), URLSpan.class)[0].getURL();
    }

    /**
     * PlayService as the system gives it to those who bind it; the returned controller delivers
     * the commands that the app starts it with.
     */
    static ServiceController<PlayService> playService() {
        // create() runs onCreate only. The binder returned by onBind(null) is then handed to every
        // bindService call for this component.
        ServiceController<PlayService> service = Robolectric.buildService(PlayService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), PlayService.class), service.get().onBind(null));
        return service;
    }

    /** Hands each command started since the last call to the service, in order; binds are not. */
    static void deliverCommands(ServiceController<PlayService> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Commands without extras are skipped. Every other command is delivered with flags 0
            // and start id 1.
            if (intent.getExtras() != null) {
                service.withIntent(intent).startCommand(0, 1);
            }
        }
        // Idling afterwards runs whatever the commands posted to the main looper.
        idle();
    }

    /** A copy of the stand-in server's files, for a test that serves other content. */
    static File servedCopy(File folder) throws IOException {
        for (File file : ContentServer.FILES.listFiles()) {
            // Subfolders are skipped, and same-named files in the target folder are overwritten.
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(folder, file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return folder;
    }
}
