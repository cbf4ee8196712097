/*
 * Robolectric tests of what a book page shows. setUp stores list_books.json and version.json as
 * served and binds PlayService, then each test opens a page through BookDataTest.open and reads
 * its views. No server runs, so the counts and chapters come from the app's own data. The saved
 * "id_book" and "id_record" settings decide which chapter row is marked.
 */
package ru.garsalor.audiobooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Opening a book and what its page shows. */
@RunWith(RobolectricTestRunner.class)
public class BookPageTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Both files are stored as served, so the page finds each book's details without
        // downloading them.
        Host.store("list_books.json", BookListTest.served("list_books.json"));
        Host.store("version.json", BookListTest.served("version.json"));
        Host.playService();
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void aBookPageShowsTheBookAndMarksItsSavedChapter() {
        // The saved position is book 1, record 1, so the row at index 1 must be marked and show
        // its seek bar, while row 0 is not marked.
        BookListTest.settings().edit().putInt("id_book", 1).putInt("id_record", 1).commit();
        View page = BookDataTest.open("1").findViewById(R.id.item_detail_container);
        assertEquals("Северная дорога", text(page, R.id.bookName));
        assertEquals("Иван Петров", text(page, R.id.book_author));
        assertEquals("Читает: Олег Соколов", text(page, R.id.book_reader));
        assertEquals("Повесть о долгом пути на север.", text(page, R.id.item_detail));
        assertEquals("https://audiobooks.example/text/book1.fb2", Host.link(page.findViewById(R.id.link_to_text_formats)));
        assertEquals("Скачать аудиокнигу", text(page, R.id.link_text_to_audio));
        assertEquals("https://audiobooks.example/audio/book1.zip", Host.link(page.findViewById(R.id.link_text_to_audio)));
        assertEquals("Доступно 2 из 3", text(page, R.id.totalCount));
        RecyclerView chapters = page.findViewById(R.id.item_list_play);
        assertFalse(PlaybackTest.marked(chapters.getChildAt(0)));
        assertTrue(PlaybackTest.marked(chapters.getChildAt(1)));
        assertEquals(View.VISIBLE, chapters.getChildAt(1).findViewById(R.id.seekbar).getVisibility());
    }

    @Test
    public void withoutReaderTextOrAudioTheirLinesGiveWayToTheBookLink() {
        // The saved book is 1 but the page opens book "2", so its first row stays unmarked even
        // though record 0 is saved.
        BookListTest.settings().edit().putInt("id_book", 1).putInt("id_record", 0).commit();
        View page = BookDataTest.open("2").findViewById(R.id.item_detail_container);
        assertEquals(View.GONE, page.findViewById(R.id.book_reader).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.link_to_text_formats).getVisibility());
        // Book 2 has no reader line and no text link, and its audio line names and links the
        // book's own page instead.
        assertEquals("Страница книги", text(page, R.id.link_text_to_audio));
        assertEquals("https://audiobooks.example/books/2", Host.link(page.findViewById(R.id.link_text_to_audio)));
        assertFalse(PlaybackTest.marked(((RecyclerView) page.findViewById(R.id.item_list_play)).getChildAt(0)));
    }

    @Test
    public void aBookInNeitherListOpensAPageWithoutItsDetails() {
        // Id "9" still opens a page, with an empty name and no chapter rows.
        View page = BookDataTest.open("9").findViewById(R.id.item_detail_container);
        assertEquals("", text(page, R.id.bookName));
        assertEquals(0, ((RecyclerView) page.findViewById(R.id.item_list_play)).getChildCount());
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    public void onAWideScreenTheBookOpensBesideTheList() {
        // The w900dp qualifier gives the two-pane layout, so a click on the second row fills
        // MainActivity's own detail container and starts no activity.
        MainActivity main = BookListTest.start();
        ((RecyclerView) main.findViewById(R.id.item_list)).getChildAt(1).performClick();
        Host.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
        assertTrue(fragment instanceof BookDetailFragment);
        assertEquals("Тихая гавань", text(fragment.getView(), R.id.bookName));
    }

    @Test
    public void aLaunchWithAnItemIdOpensThatBook() {
        // An item_id in MainActivity's launching intent makes it start BookDetailActivity for that
        // id at once, without any click.
        Intent launch = new Intent(Host.context(), MainActivity.class).putExtra("item_id", "3");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("3", open.getStringExtra("item_id"));
    }
}
