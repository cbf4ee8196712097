/*
 * Handles Firebase Cloud Messaging callbacks. onMessageReceived takes the message text from the
 * notification payload's body, or from the data payload's "message" key when there is no
 * notification payload. A non-empty text goes to saveMessage, which stores it under "message" in
 * the private "message" preferences and then calls sendNotification. NotificationActivity reads
 * that same preference, so the screen opened from the notification shows the latest stored text.
 */
package ru.garsalor.audiobooks.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.garsalor.audiobooks.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    String TAG = "MyFirebaseMessagingService";
    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }
    private void sendRegistrationToServer(String token) {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        String message = "";
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message NotificationService Body: " + remoteMessage.getNotification().getBody());
            message = remoteMessage.getNotification().getBody();
        } else {
            message = remoteMessage.getData().get("message");
        }

        // Null appears when the data payload has no "message" key. Null and empty text both skip
        // saving and notifying, so the previously stored message stays.
        if (message != null && !message.equals(""))
            saveMessage(message);
    }

    void saveMessage(String message) {
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("message", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // apply updates the in-memory preferences at once and writes to disk later, so the
        // activity opened from the notification already sees the new text.
        editor.putString("message", message);
        editor.apply();

        sendNotification(message);
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.m22 : R.drawable.ic_launcher;
    }

        /**
     * Create and show a simple notification containing the received FCM message.
     *
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, NotificationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT gives an intent that can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationChannelHelper channelHelper = new NotificationChannelHelper(this);
        // Runs on every notification; createChannel skips creation once the "Alarm" channel
        // exists. The builder below must use the same channel id.
        channelHelper.createChannel("Alarm", NotificationManager.IMPORTANCE_HIGH,"Уведомление");

        NotificationCompat.Builder NBuilder =
                new NotificationCompat.Builder(this, "Alarm");

        NBuilder.setSmallIcon(getNotificationIcon());
        NBuilder.setContentTitle(getResources().getString(R.string.app_name));
        NBuilder.setContentText(messageBody);
        NBuilder.setAutoCancel(true);
        // From Android O on, the channel's settings decide the sound, and that channel was created
        // with no sound; this setting takes effect only on older versions.
        NBuilder.setSound(defaultSoundUri);
        NBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =  channelHelper.getManager();
        // The fixed id 0 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(0, NBuilder.build());
    }

}
