/*
 * Robolectric tests that drive PlayService through a book page. setUp registers three ten-minute
 * chapter media with ShadowMediaPlayer, records every player created and starts a content server.
 * playing() stores the list, binds the service, opens book 1 and taps its first row. tap() hands
 * the started commands to the service, because a click alone only starts them. wait() advances
 * looper time, which plays media, fires timers and updates notifications. Assertions read the
 * newest player, notification id 1, toasts and saved settings.
 */
package ru.garsalor.audiobooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import contentserver.ContentServer;
import ru.garsalor.audiobooks.services.PlayService;

/** The book page and PlayService together: play, pause, seek, continuous play and recovery. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    static final String CHAPTER = "https://audiobooks.example/audio/book1/0";
    HttpsServer server;
    ServiceController<PlayService> service;
    ActivityController<BookDetailActivity> page;
    /**
     * Every MediaPlayer the app creates, in creation order. player() takes the last one as the
     * player in use now.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * The chapters' MediaInfo in chapter order, kept so a test can schedule an error or an
     * underrun into a chapter before playback starts.
     */
    final List<MediaInfo> media = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.start();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The media stack's answer for each chapter: ten minutes, prepared in 100 ms.
        for (int i = 1; i <= 3; i++) {
            MediaInfo info = new MediaInfo(600_000, 100);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CHAPTER + i + ".mp3"), info);
            media.add(info);
        }
        server = ContentServer.start(ContentServer.FILES);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static void wait(int seconds) {
        // Advances the paused main looper by this many seconds of simulated time, running
        // everything that falls due in that span.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    ShadowMediaPlayer player() {
        return players.get(players.size() - 1);
    }

    static View row(BookDetailActivity page, int position) {
        return ((RecyclerView) page.findViewById(R.id.item_list_play)).getChildAt(position);
    }

    void tap(BookDetailActivity page, int position) {
        row(page, position).findViewById(R.id.playPauseButton).performClick();
        // Delivering the started commands is what makes the service act on the click.
        Host.deliverCommands(service);
    }

    /** A row is marked by its bold title. */
    static boolean marked(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.play_text)).getTypeface();
        // A row whose title has no typeface set counts as unmarked.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    Notification notification() {
        NotificationManager manager =
                (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's playback notification is looked up under id 1, and null means it was
        // removed.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void aTapOnABookThenOnAChapterPlaysIt() {
        MainActivity main = BookListTest.start();
        // The system creates the service when the book page first binds it.
        service = Host.playService();
        ((RecyclerView) main.findViewById(R.id.item_list)).getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("item_id"));
        BookDetailActivity page = Robolectric.buildActivity(BookDetailActivity.class, open).setup().get();
        Host.idle();

        // Three seconds cover the 100 ms preparation and let the notification show progress.
        tap(page, 0);
        wait(3);
        assertEquals(DataSource.toDataSource(CHAPTER + "1.mp3"), player().getDataSource());
        assertTrue(player().isReallyPlaying());
        Notification notification = notification();
        assertEquals("Северная дорога", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Глава 1. Сборы", notification.extras.getString(Notification.EXTRA_TEXT));
        // Progress is read twice, one second apart, and a rise shows that the notification keeps
        // updating during playback.
        int progress = shadowOf(notification).getProgress();
        assertTrue(progress > 0);
        wait(1);
        assertTrue(shadowOf(notification()).getProgress() > progress);
        // "10:00" is the 600_000 ms duration shown as minutes and seconds.
        assertEquals("10:00", ((TextView) row(page, 0).findViewById(R.id.play_total)).getText().toString());
        assertTrue(row(page, 0).findViewById(R.id.seekbar).isEnabled());
    }

    /** The page of book 1, opened from the stored list, with its first chapter playing. */
    BookDetailActivity playing() throws Exception {
        // Storing the served list first makes book 1 and its chapters known before the page opens.
        Host.store("list_books.json", BookListTest.served("list_books.json"));
        service = Host.playService();
        page = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent(Host.context(), BookDetailActivity.class).putExtra("item_id", "1")).setup();
        Host.idle();
        tap(page.get(), 0);
        // One second covers the 100 ms preparation, so the first chapter is already playing when
        // playing() returns.
        wait(1);
        return page.get();
    }

    static SharedPreferences settings() {
        return BookListTest.settings();
    }

    @Test
    public void aReadableCopyInDownloadsIsPlayedInstead() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // "01.mp3" matches the file part of chapter 1's URL. With its own MediaInfo and the read
        // permission granted, the app plays this local file in place of the URL.
        File copy = new File(downloads, "01.mp3");
        copy.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new MediaInfo(600_000, 100));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        playing();
        assertEquals(DataSource.toDataSource(copy.getPath()), player().getDataSource());
        assertTrue(player().isReallyPlaying());
    }

    @Test
    public void aSavedPositionOfTheChapterIsResumedOnce() throws Exception {
        // The saved book 1, record 0 and 42_000 ms match the tapped chapter. Playback resumes from
        // there, and the saved position is reset to 0 so a later start begins at the start.
        settings().edit().putInt("id_book", 1).putInt("id_record", 0).putInt("playPosition", 42_000).commit();
        playing();
        assertTrue(player().getCurrentPositionRaw() >= 42_000);
        assertEquals(0, settings().getInt("playPosition", -1));
    }

    @Test
    public void theToggleAgainPausesAndSavesThePosition() throws Exception {
        BookDetailActivity page = playing();
        // After ten seconds of play the position is at least 10_000 ms when the second tap pauses
        // it.
        wait(10);
        tap(page, 0);
        assertFalse(player().isReallyPlaying());
        assertEquals(player().getCurrentPositionRaw(), settings().getInt("playPosition", 0));
        assertTrue(settings().getInt("playPosition", 0) >= 10_000);
        assertEquals("Позиция сохранена", ShadowToast.getTextOfLatestToast());
        // Pausing only leaves the foreground; the service does not stop itself.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void releasingTheSeekBarSeeksThereAndPlaysOn() throws Exception {
        BookDetailActivity page = playing();
        wait(1);
        SeekBar bar = row(page, 0).findViewById(R.id.seekbar);
        // The touch runs at mid-height from x=10 to half the bar's width. The release, once its
        // command is delivered, must move the 600_000 ms chapter past 200_000 ms, near its middle.
        int y = bar.getHeight() / 2;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, bar.getWidth() / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, bar.getWidth() / 2, y, 0));
        Host.deliverCommands(service);
        assertTrue(player().getCurrentPositionRaw() > 200_000);
        assertTrue(player().isReallyPlaying());
    }

    @Test
    public void atAChaptersEndTheNextPlaysAndAfterTheLastPlaybackStops() throws Exception {
        BookDetailActivity page = playing();
        // 600 seconds covers the rest of chapter 1's ten minutes, after which chapter 2 starts and
        // the page is told of it.
        wait(600);
        assertEquals(DataSource.toDataSource(CHAPTER + "2.mp3"), player().getDataSource());
        assertTrue(player().isReallyPlaying());
        assertEquals("Глава 2. Перевал", notification().extras.getString(Notification.EXTRA_TEXT));
        // The page heard of it and marked the new chapter.
        assertTrue(marked(row(page, 1)));

        // 1200 more seconds end chapters 2 and 3. The last player keeps chapter 3's source but is
        // stopped, and the notification is gone.
        wait(1200);
        assertEquals(DataSource.toDataSource(CHAPTER + "3.mp3"), player().getDataSource());
        assertFalse(player().isReallyPlaying());
        assertNull(notification());
    }

    @Test
    public void withPlayOneOnPlaybackStopsAtTheChaptersEnd() throws Exception {
        // With "isOne" true, a chapter's end stops playback instead of moving on to the next
        // chapter.
        settings().edit().putBoolean("isOne", true).commit();
        playing();
        wait(600);
        assertEquals(DataSource.toDataSource(CHAPTER + "1.mp3"), player().getDataSource());
        assertFalse(player().isReallyPlaying());
        assertNull(notification());
    }

    @Test
    public void anErrorIsRetriedThreeTimesFiveSecondsApartThenPlaybackStops() throws Exception {
        // The error comes 1 ms into chapter 1. With three retries five seconds apart, no toast
        // shows within 14 seconds and the service stays in the foreground. At 15 seconds the
        // retries are spent, the toast appears and the foreground ends.
        media.get(0).scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        playing();
        wait(14);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null
                && !shadowOf(service.get()).isForegroundStopped());
        wait(1);
        assertEquals("Ошибка воспроизведения", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void thirtySecondsWithoutProgressReloadTheChapterFromTheLastPosition() throws Exception {
        // Playback stalls at 10_000 ms for 120 seconds. At 35 seconds the position has not passed
        // 10_000, the chapter having been reloaded from there after 30 seconds without progress.
        // Ten seconds later it has moved beyond that point.
        media.get(0).scheduleBufferUnderrunAtOffset(10_000, 120_000);
        playing();
        wait(35);
        assertTrue(player().getCurrentPositionRaw() <= 10_000);
        wait(10);
        assertTrue(player().getCurrentPositionRaw() > 10_000);
        assertTrue(player().isReallyPlaying());
    }

    @Test
    public void aRingingPhonePausesAndTheIdleStateResumes() throws Exception {
        BookDetailActivity page = playing();
        TelephonyManager phone = (TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses playback, and idling delivers the call-state change to the service's
        // listener.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "100");
        Host.idle();
        assertFalse(player().isReallyPlaying());
        // A long call is no stall, nor is a pause by the pause receiver.
        wait(35);
        assertFalse(player().isReallyPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "100");
        Host.idle();
        assertTrue(player().isReallyPlaying());
        // Closing the audio effect session is the broadcast that pauses here, and 35 seconds later
        // nothing has restarted playback.
        Host.context().sendBroadcast(new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION));
        wait(35);
        assertFalse(player().isReallyPlaying());

        // What the user pauses during a call stays paused when it ends.
        Host.context().sendBroadcast(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION));
        // The open-session broadcast resumes playback before the second call starts ringing.
        Host.idle();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "100");
        // The tap during the ring is an explicit pause, so the idle state that follows must not
        // resume it.
        tap(page, 0);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "100");
        Host.idle();
        assertFalse(player().isReallyPlaying());
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnRecord() throws Exception {
        RecyclerView list = playing().findViewById(R.id.item_list_play);
        RecordAdapter adapter = (RecordAdapter) list.getAdapter();
        RecordAdapter.RecordViewHolder holder = (RecordAdapter.RecordViewHolder) list.getChildViewHolder(list.getChildAt(0));
        // What the list does when it recycles the row for another record, and later back.
        adapter.onBindViewHolder(holder, 1);
        wait(1);
        // Bound to record 1, which is not playing, the row loses the mark, shows its toggle
        // checked, hides the seek bar and clears the total. One second of progress updates must
        // not bring back the playing record's state.
        assertFalse(marked(holder.rootView));
        assertTrue(holder.playPauseButton.isChecked());
        assertEquals(View.INVISIBLE, holder.seekBar.getVisibility());
        assertEquals("", holder.totalView.getText().toString());

        adapter.onBindViewHolder(holder, 0);
        wait(1);
        // Bound back to record 0, the same holder shows the playing record again: marked, toggle
        // unchecked and a total of "10:00".
        assertTrue(marked(holder.rootView));
        assertFalse(holder.playPauseButton.isChecked());
        assertEquals("10:00", holder.totalView.getText().toString());
    }

    @Test
    public void leavingThePageUnbindsAndTheServicesEndReleasesThePlayer() throws Exception {
        SeekBar bar = row(playing(), 0).findViewById(R.id.seekbar);
        // Pausing, stopping and destroying the page unbinds it, leaving exactly one unbound
        // connection.
        page.pause().stop().destroy();
        Host.idle();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        int progress = bar.getProgress();
        wait(3);
        // The gone page's seek bar no longer moves while the player plays on in the service.
        assertEquals(progress, bar.getProgress());
        assertTrue(player().isReallyPlaying());

        service.destroy();
        // Only destroying the service releases the player into its END state and removes the
        // notification.
        assertEquals(ShadowMediaPlayer.State.END, player().getState());
        assertNull(notification());
    }
}
