/*
 * Wraps a Context to get the system NotificationManager and to create notification channels.
 * Before Android O, where channels do not exist, createChannel does nothing. The sender then posts
 * notifications through getManager.
 */
package ru.garsalor.audiobooks.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

public class NotificationChannelHelper extends ContextWrapper {
    NotificationManager manager;

    public NotificationChannelHelper(Context base) {
        super(base);
        if (manager == null)
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }


    void createChannel(String channelId, int importance, String channel_name) {
        // The lookup by id skips creation when the channel already exists, so calling this before
        // each notification is harmless. Channels made here have their sound turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O&& manager.getNotificationChannel(channelId) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channel_name, importance);
            notificationChannel.setSound(null, null);
            manager.createNotificationChannel(notificationChannel);
        }
    }
    public NotificationManager getManager() {
        return manager;
    }
}
