/*
 * Shows the ways to donate. It parses the stored donations file into Items, sorts them by their
 * order field and makes one tab per item. Selecting a tab writes that item's link into the donate
 * text view. The listener is registered before any tab is added, so the first tab's automatic
 * selection already fills the text.
 */
package ru.garsalor.audiobooks;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.garsalor.audiobooks.models.Item;
import ru.garsalor.audiobooks.utils.FileStore;

/**
 * Donation ways from the stored donations file, one tab each in their order; the selected one is
 * shown as a link.
 */
public class DonateTabbedActivity extends AppCompatActivity {
    /**
     * This list is filled once in onCreate and indexed by tab position, so its order after sorting
     * must equal the order in which tabs are added.
     */
    final List<Item> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate_tabbed);
        String json = new FileStore().readFile(getApplicationContext(), FileNames.donationsFileName);
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject o = jsonArray.getJSONObject(i);
                // A missing "id" or "image" becomes an empty string. A missing "content", "link"
                // or "order" throws, which ends the loop but keeps the items already added.
                items.add(new Item(o.optString("id"), o.getString("content"),
                        o.getString("link"), o.optString("image"), o.getInt("order")));
            }
        } catch (JSONException e) {
            // A file that is not a JSON array leaves the list empty, so no tab is created and the
            // text stays as laid out.
            e.printStackTrace();
        }
        Collections.sort(items, (a, b) -> a.order.compareTo(b.order));

        TextView textView = findViewById(R.id.donate_text);
        TabLayout tabs = findViewById(R.id.tabs);
        // The first tab added is selected at once, so its link shows without a tap.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Item item = items.get(tab.getPosition());
                MainActivity.setLinkText(item.link, item.text, textView);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        for (Item item : items) {
            tabs.addTab(tabs.newTab().setText(item.text));
        }
    }
}
