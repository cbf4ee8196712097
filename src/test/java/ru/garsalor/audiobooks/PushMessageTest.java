/*
 * Drives the push-message path under Robolectric. The helpers build RemoteMessage objects in two
 * ways: from a raw bundle that carries a notification body, or through the builder with only data
 * pairs. Each message goes to a freshly created MyFirebaseMessagingService. The tests then read
 * what was kept in the "message" preferences and what the shadow NotificationManager posted, and
 * they check the kept text by opening NotificationActivity and reading its R.id.textView. The
 * tests also cover MainActivity taking a message from its launch intent, and its start queueing a
 * subscription to the news topic.
 */
package ru.garsalor.audiobooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.garsalor.audiobooks.notifications.MyFirebaseMessagingService;
import ru.garsalor.audiobooks.notifications.NotificationActivity;

/** Push messages, the message screen and the news topic. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        Host.start();
        // create() runs the service's onCreate before any onMessageReceived call, and setUp
        // rebuilds it before every test.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * The tests treat the "message" key in this preferences file as the last text the app stored.
     */
    static SharedPreferences kept() {
        return Host.context().getSharedPreferences("message", Context.MODE_PRIVATE);
    }

    static NotificationManager notifications() {
        return (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * setup() takes the activity through its start so its text view is filled from the intent and
     * the kept text; with nothing kept the first test expects "Сообщений пока нет".
     */
    static String shown(Intent intent) {
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        return BookPageTest.text(screen.getWindow().getDecorView(), R.id.textView);
    }

    /**
     * The "gcm.n.e" flag set to "1" lets the Firebase library treat the bundle as a notification
     * message with "gcm.n.body" as its body; the "message" data entry holds different text so a
     * test can tell which of the two the service keeps.
     */
    static RemoteMessage notification(String body) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.body", body);
        bundle.putString("message", "Текст данных");
        return new RemoteMessage(bundle);
    }

    /**
     * Arguments are read as key, value pairs, so data("message", "x") adds one data entry; the
     * address is only the destination the builder needs.
     */
    static RemoteMessage data(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("x@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    @Test
    public void aPushMessageIsKeptAndItsNotificationOpensTheMessageScreen() {
        assertEquals("Сообщений пока нет", shown(new Intent(Host.context(), NotificationActivity.class)));
        service.onMessageReceived(data("message", "Вышла новая глава"));
        assertEquals("Вышла новая глава", kept().getString("message", null));
        // The service is expected to post under notification id 0, which is how the shadow looks
        // it up.
        Notification notification = shadowOf(notifications()).getNotification(0);
        assertEquals("Alarm", notification.getChannelId());
        assertEquals("Аудиокниги", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Вышла новая глава", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent unwraps the PendingIntent, so the test can replay the tap by opening that
        // intent itself.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Вышла новая глава", shown(tap));
    }

    @Test
    public void theNotificationBodyWinsAndAMessageWithoutTextIsNeitherKeptNorShown() {
        // The message carries both a body and a "message" data entry, and the body is the text
        // that is kept.
        service.onMessageReceived(notification("Текст уведомления"));
        assertEquals("Текст уведомления", kept().getString("message", null));

        // Clearing the first notification means the null check below sees only what the three
        // empty messages would post.
        notifications().cancelAll();
        // Three messages without usable text follow: an empty data value, a data message with no
        // "message" key, and a notification with an empty body; the earlier text must stay kept.
        service.onMessageReceived(data("message", ""));
        service.onMessageReceived(data("other", "x"));
        service.onMessageReceived(notification(""));
        assertEquals("Текст уведомления", kept().getString("message", null));
        assertNull(shadowOf(notifications()).getNotification(0));

        service.onNewToken("token-1");
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseMessagingService").stream()
                .anyMatch(log -> log.msg.equals("Refreshed token: token-1")));
    }

    @Test
    public void aLaunchWithAMessageKeepsItAndOpensTheMessageScreen() {
        // MainActivity is expected to store the "message" extra and forward it to the message
        // screen.
        Intent launch = new Intent(Host.context(), MainActivity.class).putExtra("message", "Из уведомления");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("Из уведомления", kept().getString("message", null));
        // getNextStartedActivity returns the next started intent and removes it from the shadow's
        // queue.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Из уведомления", shown(open));
    }

    @Test
    public void theStartSubscribesToTheNewsTopic() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        SharedPreferences topics = Host.context().getSharedPreferences("com.google.android.gms.appid", 0);
        // The subscription is written off the main thread, so the loop polls up to 50 times, 100
        // ms apart (about 5 seconds), calling Host.idle() between tries; if "news" never appears,
        // the loop ends and the assertion below fails.
        for (int i = 0; i < 50 && !topics.getString("topic_operation_queue", "").contains("news"); i++) {
            Thread.sleep(100);
            Host.idle();
        }
        assertTrue(topics.getString("topic_operation_queue", "").startsWith("S!news"));
    }
}
