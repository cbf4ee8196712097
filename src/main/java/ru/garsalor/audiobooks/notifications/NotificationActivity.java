/*
 * Shows the text most recently saved under "message" in the "message" preferences, or the
 * notification_message string resource when nothing has been saved yet.
 */
package ru.garsalor.audiobooks.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.garsalor.audiobooks.R;

public class NotificationActivity extends AppCompatActivity {
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        prefs = getApplicationContext()
                .getSharedPreferences("message", Context.MODE_PRIVATE);

        TextView msg = findViewById(R.id.textView);
        msg.setText( prefs.getString("message", (String) getText(R.string.notification_message)));
    }
}
