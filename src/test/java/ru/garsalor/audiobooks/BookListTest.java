/*
 * Robolectric tests of MainActivity's book list. Each test stores files and settings through Host,
 * starts the activity with start(), which idles the looper so refresh downloads and cover loads
 * finish, and then reads titles from the visible rows. Some tests start the content server and
 * compare stored files with served() copies. Others run without one and see only the stored or
 * bundled list. Several starts within one test check how stored state carries from one start to
 * the next.
 */
package ru.garsalor.audiobooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentserver.ContentServer;

/** Book list, data refresh, update notice and covers (MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class BookListTest {
    /**
     * These are the titles of the list bundled with the app, which is shown when no usable stored
     * list exists.
     */
    static final List<String> BUNDLED = Arrays.asList("Северная дорога", "Тихая гавань");
    /**
     * These are the titles of the served list_books.json, in the order the rows show them.
     */
    static final List<String> SERVED = Arrays.asList("Северная дорога", "Тихая гавань", "Зимний сад");
    /**
     * A one-book list whose title is in neither list above, so a row with that title proves the
     * stored file was used.
     */
    static final String ONE_BOOK = "[{\"id\": \"7\", \"name\": \"Своя книга\", \"author\": \"Автор\","
            + " \"imageUrl\": \"https://audiobooks.example/covers/own.png\"}]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    HttpsServer server;

    @Before
    public void setUp() {
        Host.start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    static MainActivity start() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Host.idle();
        return main;
    }

    static List<String> titles(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.item_list);
        List<String> titles = new ArrayList<>();
        // Only rows laid out as children count, so the result holds as many titles as fit on the
        // test screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.id)).getText().toString());
        }
        return titles;
    }

    static ImageView cover(MainActivity main, int row) {
        return ((RecyclerView) main.findViewById(R.id.item_list)).getChildAt(row).findViewById(R.id.image);
    }

    /** Whether this process holds the file open, as Linux lists it. */
    static boolean held(File file) throws Exception {
        // Each entry is a symbolic link to the file a descriptor holds open. An entry closed
        // between listing and reading throws, and is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(file.toPath())) {
                    return true;
                }
            } catch (IOException closedMeanwhile) {
            }
        }
        return false;
    }

    static SharedPreferences settings() {
        return Host.context().getSharedPreferences("my_settings", 0);
    }

    static String served(String fileName) throws Exception {
        // Newlines are dropped so the text equals what the app stores for the same file; for
        // example, a served "[\n{...}\n]" matches a stored "[{...}]".
        return new String(Files.readAllBytes(new File(ContentServer.FILES, fileName).toPath()), "UTF-8")
                .replace("\n", "");
    }

    @Test
    public void firstStartDownloadsTheDataAndRedrawsWithTheStoredList() throws Exception {
        server = ContentServer.start(ContentServer.FILES);
        MainActivity main = start();
        for (String fileName : new String[] {"list_books.json", "donations.json", "version.json"}) {
            assertEquals(served(fileName), Host.read(fileName));
        }
        assertEquals(SERVED, titles(main));
        assertEquals(View.GONE, main.findViewById(R.id.no_data_message).getVisibility());
        // The setting holds seconds, as Host.now does, and the 5-second margin covers the test's
        // run time.
        assertTrue(settings().getLong("lastdateconfiguration", 0) >= Host.now() - 5);
    }

    @Test
    public void refreshRunsHourlyOrWhileTheListIsEmpty() throws Exception {
        server = ContentServer.start(ContentServer.FILES);
        Host.store("version.json", "{\"configuration_version\": \"4\"}");
        Host.store("list_books.json", ONE_BOOK);
        // 3500 seconds ago is under an hour, so no refresh runs and the stored one-book list is
        // shown.
        settings().edit().putLong("lastdateconfiguration", Host.now() - 3500).commit();
        assertEquals(Arrays.asList("Своя книга"), titles(start()));

        // An empty stored list forces a refresh even within the hour, so the served titles appear.
        Host.store("list_books.json", "[]");
        assertEquals(SERVED, titles(start()));

        Host.store("list_books.json", ONE_BOOK);
        // Exactly 3600 seconds ago already counts as an hour, so the refresh runs again.
        settings().edit().putLong("lastdateconfiguration", Host.now() - 3600).commit();
        assertEquals(SERVED, titles(start()));
    }

    @Test
    public void aResponseThatIsNotJsonIsNotStored() throws Exception {
        File files = Host.servedCopy(folder.newFolder());
        Files.write(new File(files, "list_books.json").toPath(), "<html>Ошибка</html>".getBytes("UTF-8"));
        server = ContentServer.start(files);
        MainActivity main = start();
        // The non-JSON body is not written, so the stored list stays empty. The valid version file
        // from the same refresh is still stored, and the rows fall back to the bundled titles.
        assertEquals("", Host.read("list_books.json"));
        assertEquals(served("version.json"), Host.read("version.json"));
        assertEquals(BUNDLED, titles(main));
    }

    @Test
    public void theStoredListIsShownAboveConfigurationVersion3() throws Exception {
        // A 10x10 cover carrying the file name of ONE_BOOK's imageUrl is stored first, so the
        // row's image can come from storage without a server.
        File covers = Host.context().getDir("images", 0);
        try (FileOutputStream out = new FileOutputStream(new File(covers, "own.png"))) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Host.store("list_books.json", ONE_BOOK);
        // At configuration version 3 the stored list is ignored and the bundled titles show. Once
        // the version is 4, the stored list is shown.
        Host.store("version.json", "{\"configuration_version\": \"3\"}");
        assertEquals(BUNDLED, titles(start()));

        Host.store("version.json", "{\"configuration_version\": \"4\"}");
        MainActivity main = start();
        assertEquals(Arrays.asList("Своя книга"), titles(main));
        assertNotNull(cover(main, 0).getDrawable());
        // The stored cover must be closed again once it has been decoded into the row.
        assertFalse(held(new File(covers, "own.png")));

        Host.store("list_books.json", "[]");
        main = start();
        // An empty stored list at version 4, with no server to refresh from, shows the no-data
        // message.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_data_message).getVisibility());
    }

    @Test
    public void coversAreDownloadedOnceThenTakenFromStorage() throws Exception {
        server = ContentServer.start(ContentServer.FILES);
        start();
        for (String cover : new String[] {"book1.png", "book2.png", "book3.png"}) {
            assertTrue(new File(Host.context().getDir("images", 0), cover).exists());
        }
        // The second start runs with no server, so its covers can come only from the stored files.
        server.stop(0);
        server = null;

        ImageView cover = cover(start(), 0);
        assertNotNull(cover.getDrawable());
        assertEquals(300, cover.getLayoutParams().width);
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnBooksCover() throws Exception {
        // The activity starts with no server, so no covers arrive during start-up; the server
        // starts only before the manual binds.
        RecyclerView list = start().findViewById(R.id.item_list);
        server = ContentServer.start(ContentServer.FILES);
        MainActivity.BookListAdapter adapter = (MainActivity.BookListAdapter) list.getAdapter();
        MainActivity.BookListAdapter.BookViewHolder holder = adapter.onCreateViewHolder(list, 0);
        // What the list does when it recycles the row for another book, and back.
        adapter.onBindViewHolder(holder, 0);
        Host.idle();
        // Rebinding to position 1 must clear the first book's cover at once, before that book's
        // own download returns.
        adapter.onBindViewHolder(holder, 1);
        assertNull(holder.coverView.getDrawable());
        adapter.onBindViewHolder(holder, 0);
        // The second book's cover arrives after the row went back to the first, stored, one.
        Host.idle();
        // The drawable still has the first book's stored cover width, so the late download for the
        // second book was not applied to this row.
        assertEquals(300, ((BitmapDrawable) holder.coverView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aNewerAppVersionShowsTheUpdateLinksAndAsksForAnAd() {
        // Version 115 counts as newer than the running app, and 114 does not, which is what the
        // second half of the test checks.
        Host.store("version.json", "{\"app_version\": \"115\"}");
        MainActivity main = start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.for_ads).getVisibility());
        assertTrue(Host.link(main.findViewById(R.id.new_version_google_play)).startsWith("https://play.google.com/"));
        assertTrue(Host.link(main.findViewById(R.id.new_version_huawei_appgallery)).startsWith("https://appgallery."));
        assertTrue(Host.link(main.findViewById(R.id.new_version_apk)).endsWith(".apk"));
        assertNotNull(((AdView) main.findViewById(R.id.adView)).request);

        Host.store("version.json", "{\"app_version\": \"114\"}");
        main = start();
        assertEquals(View.GONE, main.findViewById(R.id.for_ads).getVisibility());
        assertNull(((AdView) main.findViewById(R.id.adView)).request);
    }
}
