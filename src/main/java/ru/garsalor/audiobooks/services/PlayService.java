/*
 * Runs audiobook playback as a started and bound service. A "play" or "pause" command in
 * onStartCommand loads the book's record list into bookData from app files or raw resources.
 * startPlayback then picks a Downloads copy or the remote URL and prepares the player
 * asynchronously. While playback runs, showNotification keeps a foreground notification and a
 * once-a-second tick that updates its progress bar and feeds checkPlaybackStall, which reloads the
 * record from the last advancing position after thirty silent ticks. onCompletion moves to the
 * next record or reloads an early end, onError retries up to three times, and phone calls pause
 * and resume playback, all through the shared flags playRequested, prepared, preparing and
 * forceReload.
 */
package ru.garsalor.audiobooks.services;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garsalor.audiobooks.MainActivity;
import ru.garsalor.audiobooks.R;
import ru.garsalor.audiobooks.models.BookCatalog;
import ru.garsalor.audiobooks.models.PagedJson;
import ru.garsalor.audiobooks.utils.FileStore;

public class PlayService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnInfoListener {

    private static final String TAG = "PlayService";

    /**
     * Remembers its last data source path and whether it is paused; startPlayback and
     * checkPlaybackStall rely on both.
     */
    private TrackedMediaPlayer player;
    /**
     * Milliseconds to seek to in onPrepared, set by a reload, a call or saved preferences, and
     * cleared once used so a later prepare starts from zero.
     */
    private int resumePosition = 0;
    /**
     * Consecutive one-second ticks in which the position did not advance; at 30,
     * checkPlaybackStall reloads the record.
     */
    int secondsNotPlaying = 0;

    /**
     * True from onPrepared until the next reload or final error; the pause command only pauses and
     * saves a position while it holds.
     */
    private boolean prepared;
    /**
     * Makes the next startPlayback reload even when the URL matches the current source; set by
     * every recovery path and cleared by startPlayback.
     */
    private boolean forceReload = false;
    /**
     * Set while prepareAsync runs, until onPrepared. While true, checkPlaybackStall holds the
     * stall count at 0.
     */
    private boolean preparing;
    /**
     * Whether sound is wanted. Play sets it; pause, the end of the last record and errors clear
     * it. onPrepared starts only while it is set.
     */
    private boolean playRequested;

    /**
     * Current book id, its meta object and record pages; getUrl and getName look records up by
     * recordId.
     */
    PagedJson bookData = new PagedJson();

    /**
     * Milliseconds from getCurrentPosition at the last tick that advanced. It is the position
     * that reloads resume from.
     */
    private int lastAdvancedPosition;
    /**
     * Last buffering percent, kept so each change is logged once.
     */
    private int bufferPercent;
    /**
     * Consecutive advancing ticks, set to 0 by any tick that does not advance.
     */
    int secondsPlaying = 1;
    /**
     * Record being played, passed to bookData lookups; playNext increments it.
     */
    private int recordId;
    /**
     * Holds id_record, id_book, playPosition and the isOne flag that stops after one record.
     */
    SharedPreferences settings;
    BookCatalog repository;

    //Handle incoming phone calls
    private boolean pausedByCall;
    TelephonyManager telephonyManager;

    /**
     * Runs the progress tick and delayed error retries; removeCallbacksAndMessages on it stops
     * both.
     */
    private Handler handler;
    private Runnable progressRunnable;
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    /**
     * Retries scheduled by onError since the last advancing tick or new record.
     */
    private int errorCount;

    /**
     * Bound clients reach this instance through LocalBinder.getService.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate()");

        registerReceivers();

        repository = new BookCatalog(getApplicationContext());
        settings = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);

        player = new TrackedMediaPlayer();
        player.setLooping(false);
        // A partial wake lock keeps the CPU running while the player plays with the screen off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.setOnBufferingUpdateListener(this);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state changes drive phoneStateListener until onDestroy stops listening.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand()");
        String command = null;

        // With a null intent, getStringExtra throws and the catch swallows it, so command stays
        // null and nothing below plays.
        try {
            command = intent.getStringExtra("command");
        } catch (Exception e) {
            Log.v(TAG, "onStartCommand Exception");
        }

        // Pausing drops the notification and its tick before startPlayback saves the position.
        if (command != null && command.equals("pause")) {
            removeNotification();
        }

        // The intent is null when the system restarts the service
        int position = intent != null ? intent.getIntExtra("position", 0) : 0;

        // A positive position extra seeks playback that was already requested, for example 90000
        // jumps to 1:30; it is ignored when playback is not requested.
        if (position > 0 && playRequested) {
            Log.v(TAG, "onStartCommand position");
            player.seekTo(position);
            player.start();
        }

        if (command != null && command.equals("play")) {

            // idRecord arrives as a string, and parseInt throws on a value that is not a whole
            // number.
            recordId = Integer.parseInt(intent.getStringExtra("idRecord"));
            bookData.bookId = intent.getIntExtra("idBook", -1);

            // Meta comes from the app file first, and from the raw resource only if that file does
            // not parse.
            if (!loadBookCount()) {
                loadBookCountFromRaw(bookData.bookId);
            }

            // Raw pages load first. When meta is present, loadBookList replaces them with the
            // file's pages if those parse, and keeps the raw ones otherwise.
            loadBookListFromRaw();

            if (bookData.meta != null) {
                loadBookList();
            }

            // A new record starts with clean stall, resume and retry counters, so nothing from the
            // previous record carries over.
            secondsNotPlaying = 0;
            lastAdvancedPosition = 0;
            resumePosition = 0;
            errorCount = 0;

            // Starts the foreground notification and its one-second tick before preparation
            // begins.
            showNotification();
        }

        // Any non-null command other than pause is handled like play by startPlayback.
        if (command != null) {
            startPlayback(bookData.getUrl(recordId), command);
        }


        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved()");
        // Only the notification and tick are removed here; the player keeps its state.
        removeNotification();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "MyService onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.v(TAG, "onDestroy()");

        // Stops the tick and any pending retry before the player is released, so neither touches a
        // released player.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        removeNotification();

        // Failures such as an unregistered receiver are swallowed so teardown continues.
        try {
            Log.i(TAG, "unregisterReceiver");
            unregisterReceiver(playReceiver);
            unregisterReceiver(pauseReceiver);
        } catch (Exception ignored) {
        }

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        if (player != null && player.isPlaying()) {
            player.stop();
        }

        if (player != null) {
            player.reset();
            player.release();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, final int percent) {

        if (bufferPercent != percent) {
            bufferPercent = percent;
            Log.v(TAG, "onBufferingUpdate() " + percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        //Invoked when playback of a media source has completed.
        Log.v(TAG, "onCompletion()");

        Log.v(TAG, "onCompletion() Duration " + mediaPlayer.getDuration());
        Log.v(TAG, "onCompletion() CurrentPosition " + mediaPlayer.getCurrentPosition());

        // When isOne is set, playback stops after the current record instead of moving on.
        boolean isOne = settings.getBoolean("isOne", false);

        // A position within one second of the end counts as a real end. With a 600000 ms duration,
        // 599500 passes and 420000 does not.
        if (mediaPlayer.getCurrentPosition() >= mediaPlayer.getDuration() - 1000) {

            if (isOne) {
                playRequested = false;
                sendRecordBroadcast();
                removeNotification();
            } else {
                Log.v(TAG, "go to play next");
                playNext();
            }
        } else if (mediaPlayer.getCurrentPosition() > 0) {
            Log.v(TAG, "restore play from getCurrentPosition");
            forceReload = true;
            resumePosition = lastAdvancedPosition;
            startPlayback(bookData.getUrl(recordId), "play");

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            Log.v(TAG, "restore current play");
            player.seekTo(lastAdvancedPosition);
            player.start();
        }
    }

    //Handle errors
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        //Invoked when there has been an error during an asynchronous operation
        Log.v(TAG, "onError() what: " + what + " extra: " + extra);

        // Errors one to three each schedule restorePlayback after five seconds, leaving errorCount
        // at 1, 2, then 3; the fourth error gives up. Returning true marks the error handled, so
        // the player does not also call onCompletion.
        int maxErrors = 3;
        if (errorCount < maxErrors) {
            Log.v(TAG, "onError countError: " + errorCount);
            handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    restorePlayback();
                }
            };

            handler.postDelayed(runnable, 5000);
            errorCount++;
            return true;
        }

        // Giving up clears the request and forces a reload next time. Posting to the main looper
        // lets the toast show whichever thread this runs on.
        forceReload = true;
        playRequested = false;

        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.error_play), Toast.LENGTH_SHORT).show();
            }
        });

        prepared = false;

        removeNotification();

        sendRecordBroadcast();

        return true;
    }

    /**
     * Announces the current record with action "me" and an idRecord extra; it is sent when
     * playback stops, moves on or fails.
     */
    private void sendRecordBroadcast() {
        Intent intent = new Intent();
        intent.setAction("me");
        intent.putExtra("idRecord", recordId);
        sendBroadcast(intent);
        Log.v(TAG, "sendBroadcast");
    }

    //called from onError, checkPlaybackStall
    private void restorePlayback() {
        Log.v(TAG, "restore play from everySecondPlayTimePosition: " + lastAdvancedPosition);
        // forceReload bypasses the same-URL shortcut in startPlayback, so the source is prepared
        // again and onPrepared seeks to lastAdvancedPosition.
        forceReload = true;
        secondsNotPlaying = 0;
        resumePosition = lastAdvancedPosition;
        startPlayback(bookData.getUrl(recordId), "play");
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        //Invoked to communicate some info
        Log.v(TAG, "onInfo() ");
        // Returning true marks the info handled; nothing but a log line happens.
        return true;
    }

    void registerReceivers() {
        IntentFilter playFilter =
                new IntentFilter(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        IntentFilter pauseFilter =
                new IntentFilter(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);


        // playReceiver is registered for the open-session action and pauseReceiver for the
        // close-session action.
        registerReceiver(playReceiver, pauseFilter);
        registerReceiver(pauseReceiver, playFilter);
    }

    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "Music play started");
            // Resumes only if playback is requested, so a user pause is not undone.
            if (playRequested) {
                player.start();
            }
        }
    };

    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "Music paused");
            // This pause sets isPaused, which stops checkPlaybackStall from counting.
            player.pause();
        }
    };

    //called every second from the notification progress runnable
    void checkPlaybackStall(int currPos) {

        if (secondsNotPlaying > 0) {
            Log.d(TAG, "ControlStatusPlaying() Count seconds not playing: " + secondsNotPlaying);
        }

        // A pause on purpose, by a call or the pause receiver, is no stall.
        if (preparing || player.isPaused()) {
            Log.d(TAG, "Prepared in process or paused, reset count");
            secondsNotPlaying = 0;
        }

        // Thirty ticks in a row without advance trigger a reload from lastAdvancedPosition, then
        // the counter is cleared.
        if (secondsNotPlaying >= 30 || secondsNotPlaying > 0 && secondsPlaying > 60 * 2) {
            Log.d(TAG, "Attempt seconds not playing: " + secondsNotPlaying);
            restorePlayback();
            secondsNotPlaying = 0;
        }

        // Any change counts as advance, forward or back. A position of 0, which
        // getPlaybackPosition also returns while the player is not playing, counts as none. For
        // example, last 61000 and current 62000 give -1000, which is an advance.
        int everySecondPlayTimePositionDelta = lastAdvancedPosition - currPos;

        if (everySecondPlayTimePositionDelta == 0 || currPos == 0) {
            secondsNotPlaying++;
            secondsPlaying = 0;
        } else {
            // An advancing tick proves playback works, so the error retry budget refills.
            errorCount = 0;
            secondsNotPlaying = 0;
            secondsPlaying++;
            lastAdvancedPosition = currPos;
        }
    }

    void showNotification() {
        Log.d(TAG, "NotificationMessage()");

        // Tapping the notification opens MainActivity on the current book.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("item_id", String.valueOf(bookData.bookId));

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with this book id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        String channelId = "dream";
        String channelName = "Воспроизведение";

        // Channels exist from Android O. This one is created once and silent, so progress updates
        // make no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(channelId) == null) {

                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

        int iconId = R.drawable.m22;
        builder
                .setSmallIcon(iconId)
                .setContentTitle(repository.getName(bookData.bookId))
                .setContentText(bookData.getName(recordId))
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setOngoing(true);

        notificationBuilder = builder;

        // Foreground status uses id 1, and the tick's notify calls reuse id 1 to replace this
        // notification.
        startForeground(1, builder.build());

        // Clearing the old handler stops a second tick loop from running beside the new one, and
        // also drops any pending error retry.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler();

        progressRunnable = new Runnable() {
            // Last position shown, so the notification is rebuilt only when it changes.
            int lastPosition;

            @Override
            public void run() {
                int currPos = getPlaybackPosition();
                checkPlaybackStall(currPos);
                if (lastPosition != currPos) {
                    lastPosition = currPos;
                    // Duration reads 0 unless playback is requested and running, which gives an
                    // empty bar otherwise.
                    notificationBuilder.setProgress(getTrackDuration(), lastPosition, false);
                    notificationManager.notify(1, notificationBuilder.build());
                }
                handler.postDelayed(this, 1000);
            }
        };
        // The first tick runs at once, and each run posts the next one a second later.
        progressRunnable.run();
    }

    public int getPlaybackPosition() {
        // Stays 0 when the player is not playing, as in pause or preparation, or when the player
        // throws.
        int currPos = 0;

        try {
            if (player.isPlaying()) {
                currPos = player.getCurrentPosition();
            }
        } catch (Exception e) {
            Log.d(TAG, "getCurrentPosition() Exception: " + e.getMessage());
        }

        return currPos;
    }

    public int getTrackDuration() {
        int dur = 0;

        try {
            if (playRequested && player.isPlaying()) dur = player.getDuration();
        } catch (Exception e) {
            Log.v(TAG, "getDuration() Exception: " + e.getMessage());
        }

        return dur;
    }

    public class LocalBinder extends Binder {
        public PlayService getService() {
            return PlayService.this;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.v(TAG, "onPrepared()");

        // Clearing preparing here lets stall counting resume from now on.
        prepared = true;
        preparing = false;

        // A pause during preparation leaves the player prepared but silent. A later play with the
        // same URL and no forced reload just starts it.
        if (!playRequested) {
            return;
        }

        if (resumePosition > 0) {
            Log.v(TAG, "restore play from idRecord " + resumePosition);
            // Clearing it stops the next prepare of another record from seeking to this offset.
            player.seekTo(resumePosition);
            resumePosition = 0;
        }

        //Start playback
        player.start();
    }

    void startPlayback(String url, String command) {

        // Restores the saved position only for the same record and book, and only when no
        // in-memory resume is set. For example, record 3 and book 7 saved with playPosition 125000
        // resume at 125000.
        if (recordId == settings.getInt("id_record", -1)
                && bookData.bookId == settings.getInt("id_book", -1) && resumePosition == 0) {
            resumePosition = settings.getInt("playPosition", 0);
        }

        // The saved position is zeroed once read, so it is used at most once; the pause path
        // writes a fresh one.
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("id_record", recordId);
        editor.putInt("playPosition", 0);
        editor.apply();

        Log.v(TAG, "URL to play " + url);
        Log.v(TAG, "Command " + command);

        String message = "You might not set the URI correctly!";

        if (command.equals("pause")) {
            Log.v(TAG, "set pause");
            playRequested = false;
            // The end of a call that paused playback must not resume what the user paused.
            pausedByCall = false;

            // Before preparation finishes there is nothing to pause or save.
            if (prepared) {
                player.pause();
                editor.putInt("playPosition", player.getCurrentPosition());
                editor.apply();

                Toast.makeText(getApplicationContext(), getString(R.string.play_position_saved), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        playRequested = true;

        //Set the data source to the mediaFile location
        if (!url.equals("") && player.getUrl().equals(url) && !forceReload) {
            // With the same source and no forced reload, the prepared player resumes without
            // preparing again.
            Log.v(TAG, "url equal");
            player.start();
            return;
        }

        // Both flags drop before the reset, so a reload in flight counts as unprepared until
        // onPrepared.
        forceReload = false;
        prepared = false;

        try {
            // reset returns the player to idle, which a new setDataSource requires.
            player.reset();

            // The name is the last path segment. For example, ".../a/b.mp3" gives
            // "b.mp3".
            int indexOfName = url.lastIndexOf('/');
            String name = url.substring(indexOfName + 1);
            // The local copy is looked for in the public Downloads folder under the same name, for
            // example Downloads/b.mp3.
            String storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
            String fullPath = storage + "/" + name;

            Log.i(TAG, fullPath);

            File file = new File(fullPath);
            int readStorage = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

            // The local copy is used only if it exists and READ_EXTERNAL_STORAGE is granted;
            // otherwise the URL streams.
            if (file.exists() && readStorage == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Play from local file");
                player.setDataSource(fullPath);
            } else {
                Log.v(TAG, "Play from internet");
                player.setDataSource(url);
            }

            // Marks preparation so the stall check does not count these seconds; onPrepared clears
            // it.
            preparing = true;
            player.prepareAsync();
            return;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Only an IOException changes the toast text; other failures show the default message.
            message = "Ошибка воспроизведения";
        }

        Context context = getApplicationContext();
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        // Clears the request, announces the record and removes the notification.
        stopPlayOnError();
    }

    void playNext() {
        Log.v(TAG, "playNext() items available: " + bookData.getCount());
        Log.v(TAG, "playNext() idRecord: " + recordId);

        // With 5 records and recordId 3, 5 > 4 holds, so record 4 plays. At recordId 4, 5 > 5
        // fails and playback ends.
        boolean isExist = bookData.getCount() > recordId + 1;

        if (isExist) {
            secondsNotPlaying = 0;
            lastAdvancedPosition = 0;
            resumePosition = 0;
            ++recordId;
            playRequested = true;
            errorCount = 0;
            // The notification is rebuilt so its text names the new record.
            showNotification();

            startPlayback(bookData.getUrl(recordId), "play");
        } else {
            removeNotification();
            playRequested = false;
        }

        // Sent in both branches, so listeners learn the new record or the stop.
        sendRecordBroadcast();
    }

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.v(TAG, "onCallStateChanged() ");
            super.onCallStateChanged(state, incomingNumber);

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                //Incoming call: Pause music
                Log.v(TAG, "!!! CALL_STATE_RINGING");
                // Only a playing player is paused, so pausedByCall marks just the playback this
                // call interrupted.
                if (player.isPlaying()) {
                    player.pause();
                    resumePosition = player.getCurrentPosition();
                    pausedByCall = true;
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                //Not in call: Play music
                Log.v(TAG, "!!! CALL_STATE_IDLE");

                // Resumes only what the call paused; a user pause in between clears pausedByCall
                // in startPlayback.
                if (pausedByCall) {
                    pausedByCall = false;
                    player.seekTo(resumePosition);
                    player.start();
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                //A call is dialing, active or on hold
                Log.v(TAG, "!!! CALL_STATE_OFFHOOK");
            }
        }

    };

    void removeNotification() {
        Log.d(TAG, "removeNotify()");
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll clears every notification this app posted, and stopForeground(true) also
        // removes the foreground one.
        mNotificationManager.cancelAll();
        stopForeground(true);
    }

    public boolean isPlayerActive() {
        // True while playback is requested, even if the player is still preparing or buffering.
        return player != null && (playRequested || player.isPlaying());
    }

    void stopPlayOnError() {
        Log.d(TAG, "stopPlayOnError()");
        playRequested = false;
        sendRecordBroadcast();
        removeNotification();
    }

    //LOCAL FILES READER
    private boolean loadBookCount() {
        // For bookId 7, this reads book7count.json through FileStore.
        String book = "book" + bookData.bookId + "count.json";  //book1count.json

        FileStore fileStore = new FileStore();
        String result = fileStore.readFile(getApplicationContext(), book);

        Log.v(TAG, "result read file: " + result);

        try {
            bookData.meta = new JSONObject(result);
            return true;
        } catch (JSONException e) {
            // Returning false lets the caller fall back to the raw resource.
            return false;
        }
    }

    private void loadBookList() {
        String book = "book" + bookData.bookId + "list.json";  //book1list.json

        FileStore fileStore = new FileStore();
        String result = fileStore.readFile(getApplicationContext(), book);

        Log.v(TAG, "result read file: " + result);

        try {
            // A parse failure is swallowed and leaves the pages as they were.
            bookData.pages = new JSONArray(result);
        } catch (Exception e) {
        }
    }

    //RAW RESOURCES READER
    void loadBookCountFromRaw(int bookId) {
        // getIdentifier gives 0 for a missing resource, so books without a bundled file are
        // skipped.
        int res_id = getResources().getIdentifier
                ("book" + bookId + "count", "raw", getPackageName());

        if (res_id > 0) {

            InputStream fis = getResources().openRawResource(res_id);
            Writer writer = new StringWriter();
            // Reads UTF-8 text in 1024-character chunks into the string writer.
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(fis, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing in finally runs even when reading fails; the partial text then goes
                    // on to parsing below.
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String result = writer.toString();

            try {
                // A parse failure leaves meta unchanged.
                bookData.meta = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void loadBookListFromRaw() {

        // Looks up the raw resource book<id>list, for example book7list for bookId 7.
        int res_id = getResources().getIdentifier
                ("book" + bookData.bookId + "list", "raw", getPackageName());

        if (res_id > 0) {

            InputStream fis = getResources().openRawResource(res_id);
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(fis, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String result = writer.toString();

            try {
                // A parse failure leaves the pages unchanged.
                bookData.pages = new JSONArray(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
