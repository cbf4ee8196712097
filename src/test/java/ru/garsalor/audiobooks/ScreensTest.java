/*
 * Checks MainActivity's toolbar menu, the links, rate and share actions of AdvertActivity, and the
 * donations screen under Robolectric. The helpers menu, choose and tap act on a screen as a user
 * would. Each check then takes the next started intent from the activity's shadow, which removes
 * it, so every check uses up exactly one started intent. Every test needs setUp to call
 * Host.start() first, and several create MainActivity through BookListTest.start(). ShadowToast
 * reports only the latest toast, so each toast assertion must directly follow the action that
 * shows that toast.
 */
package ru.garsalor.audiobooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.garsalor.audiobooks.advert.AdvertActivity;
import ru.garsalor.audiobooks.notifications.NotificationActivity;

/** The menu, the links screen and the donation screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * These are the eight link views of the links screen; each must hold an http address and be
     * clickable through LinkMovementMethod.
     */
    static final int[] LINKS = {R.id.web_site_text_view, R.id.vk_text_view, R.id.vk_audio_text_view,
            R.id.twitter_text_view, R.id.youtube_text_view, R.id.google_play_text_view,
            R.id.huawei_appgallery_text_view, R.id.litmarket_text_view};

    @Before
    public void setUp() {
        Host.start();
    }

    static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * performIdentifierAction fires the item as a tap would. The result is the class name of the
     * started activity, or null when the item starts none, as action_isoneplay does.
     */
    static String choose(MainActivity main, int item) {
        menu(main).performIdentifierAction(item, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // A TextView matches when its text contains the searched text, ignoring case. The first
        // match is clicked, so a missing label makes get(0) throw IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void theMenuOpensTheScreensAndKeepsThePlayOneSetting() {
        MainActivity main = BookListTest.start();
        Menu menu = menu(main);
        assertEquals(4, menu.size());
        assertEquals(AdvertActivity.class.getName(), choose(main, R.id.action_advert));
        assertEquals(NotificationActivity.class.getName(), choose(main, R.id.action_notification));

        // The play-one item only toggles a setting. The first toggle checks it, writes "isOne" as
        // true and shows a toast, and a newly started MainActivity shows it checked, so the state
        // is read back from settings.
        assertNull(choose(main, R.id.action_isoneplay));
        assertTrue(menu.findItem(R.id.action_isoneplay).isChecked());
        assertTrue(BookListTest.settings().getBoolean("isOne", false));
        assertEquals("Воспроизводится одна глава", ShadowToast.getTextOfLatestToast());
        assertTrue(menu(BookListTest.start()).findItem(R.id.action_isoneplay).isChecked());

        choose(main, R.id.action_isoneplay);
        // The default here is true, so this passes only if false was actually written, not if the
        // key went missing.
        assertFalse(BookListTest.settings().getBoolean("isOne", true));
        assertEquals("Воспроизводятся все главы подряд", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accessAsksForStorageAndTellsItsState() {
        MainActivity main = BookListTest.start();
        // Robolectric starts with no permissions granted, so the action requests both storage
        // permissions and reports that there is no access.
        menu(main).performIdentifierAction(R.id.action_access, 0);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        assertEquals("Нет доступа", ShadowToast.getTextOfLatestToast());

        // Granting only the read permission is enough for the next check to report access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        menu(main).performIdentifierAction(R.id.action_access, 0);
        assertEquals("Доступ предоставлен", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLinksScreenAsksForAnAdAndShowsEightLinks() {
        AdvertActivity advert = Robolectric.setupActivity(AdvertActivity.class);
        // A non-null request shows that AdvertActivity called loadAd on its banner view.
        assertNotNull(((AdView) advert.findViewById(R.id.adView)).request);
        for (int id : LINKS) {
            TextView link = advert.findViewById(id);
            assertTrue(Host.link(link).startsWith("http"));
            assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
        }
    }

    @Test
    public void rateTriesTheMarketThenTheWebStoreThenShowsItsMessage() {
        AdvertActivity advert = Robolectric.setupActivity(AdvertActivity.class);
        // With checkActivities on, startActivity throws ActivityNotFoundException when no activity
        // resolves the intent. Nothing resolves yet, so neither address starts and the fallback
        // toast appears.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(advert, "Оценить");
        assertNull(shadowOf(advert).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not open Android market"));

        // The order is what proves the fallback. In the first pass only the web address resolves,
        // and it is the one started. In the second pass the market address also resolves and is
        // chosen over the web one, so the market address is tried first.
        List<String> addresses = Arrays.asList("https://play.google.com/store/apps/details?id=ru.garsalor.audiobooks",
                "market://details?id=ru.garsalor.audiobooks");
        for (String address : addresses) {
            shadowOf(advert.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(address)), new ResolveInfo());
            tap(advert, "Оценить");
            assertEquals(address, shadowOf(advert).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void shareOpensAChooserWithTheShareText() {
        AdvertActivity advert = Robolectric.setupActivity(AdvertActivity.class);
        tap(advert, "Поделиться");
        Intent chooser = shadowOf(advert).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Поделиться приложением Аудиокниги", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Слушайте аудиокниги в приложении https://play.google.com/store/apps/details?id=ru.garsalor.audiobooks",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theButtonAndTheListEndOpenTheDonationsOneTabAnEntryInOrder() throws Exception {
        // The donations file is put in place before MainActivity starts, so the list can show its
        // announce entry.
        Host.store("donations.json", BookListTest.served("donations.json"));
        MainActivity main = BookListTest.start();
        main.findViewById(R.id.fab).performClick();
        assertEquals(DonateTabbedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.announce_1).performClick();
        // This intent is kept so the donations screen is opened with whatever extras the list
        // entry put in it.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DonateTabbedActivity.class.getName(), open.getComponent().getClassName());

        DonateTabbedActivity donate = Robolectric.buildActivity(DonateTabbedActivity.class, open).setup().get();
        TabLayout tabs = donate.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Электронный кошелёк", tabs.getTabAt(0).getText().toString());
        assertEquals("Перевод на карту", tabs.getTabAt(1).getText().toString());
        // Tab 0 starts selected and shows the wallet address. Selecting tab 1 changes this same
        // view to the card text and address, so one view serves both tabs.
        TextView link = donate.findViewById(R.id.donate_text);
        assertEquals("https://audiobooks.example/donate/wallet", Host.link(link));
        tabs.getTabAt(1).select();
        assertEquals("Перевод на карту", link.getText().toString());
        assertEquals("https://audiobooks.example/donate/card", Host.link(link));
    }
}
