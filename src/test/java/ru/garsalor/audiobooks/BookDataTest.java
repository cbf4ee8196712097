/*
 * Robolectric tests of a book page's data loading. Each test opens BookDetailActivity for book
 * "1", idles the main looper so the in-place AsyncTask work has finished, and reads the count
 * text, chapter count and cover width back from the views. PlayService is bound in setUp because
 * the page binds it. Tests with a server compare stored files to the served ones; the last test
 * runs without a server.
 */
package ru.garsalor.audiobooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import contentserver.ContentServer;

/** The book page's data: counts, chapter list and cover, downloaded at most hourly. */
@RunWith(RobolectricTestRunner.class)
public class BookDataTest {
    HttpsServer server;

    @Before
    public void setUp() {
        Host.start();
        Host.playService();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Builds the page through its whole start-up with the id as the launching extra, then idles so
     * the downloads started during creation have reported.
     */
    static BookDetailActivity open(String id) {
        Intent intent = new Intent(Host.context(), BookDetailActivity.class).putExtra("item_id", id);
        BookDetailActivity page = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
        Host.idle();
        return page;
    }

    static String counts(BookDetailActivity page) {
        return ((TextView) page.findViewById(R.id.totalCount)).getText().toString();
    }

    static int chapters(BookDetailActivity page) {
        return ((RecyclerView) page.findViewById(R.id.item_list_play)).getAdapter().getItemCount();
    }

    static int coverWidth(BookDetailActivity page) {
        return ((BitmapDrawable) ((ImageView) page.findViewById(R.id.imageBook)).getDrawable())
                .getBitmap().getWidth();
    }

    @Test
    public void aBookPageDownloadsItsDataAtMostHourly() throws Exception {
        server = ContentServer.start(ContentServer.FILES);
        BookDetailActivity page = open("1");
        assertEquals(BookListTest.served("book1count.json"), Host.read("book1count.json"));
        assertEquals(BookListTest.served("book1list.json"), Host.read("book1list.json"));
        assertEquals("Доступно 3 из 5", counts(page));
        assertEquals(3, chapters(page));
        assertEquals(150, coverWidth(page));
        assertTrue(new File(Host.context().getDir("images", 0), "book1.png").exists());

        // The second open is within the hour, so no download runs and the counts come from this
        // stored file instead of the served one.
        Host.store("book1count.json", "{\"count\": 1, \"total\": 9}");
        page = open("1");
        assertEquals("Доступно 1 из 9", counts(page));
        // Scaled from the stored copy.
        assertEquals(250, coverWidth(page));
    }

    @Test
    public void aCoverThatArrivesAfterThePageIsLeftIsDropped() throws Exception {
        server = ContentServer.start(ContentServer.FILES);
        Intent intent = new Intent(Host.context(), BookDetailActivity.class).putExtra("item_id", "1");
        // The cover's download is still to report when the page is left.
        Robolectric.buildActivity(BookDetailActivity.class, intent).create().start().stop().destroy();
        Host.idle();
    }

    @Test
    public void aFailedDownloadRewindsTheTimeAndTheBundledDataIsShown() {
        BookDetailActivity page = open("1");
        // With no server the download fails and the stored time is set an hour back, so the next
        // open retries at once. The 5-second delta covers the time the test itself takes.
        long lastDate = BookListTest.settings().getLong("lastdate1", 0);
        assertEquals(Host.now() - 3600, lastDate, 5);
        assertEquals("Доступно 2 из 3", counts(page));
        assertEquals(2, chapters(page));
    }
}
