/*
 * Opens a single book's page. It inflates the activity layout and, on a first creation only,
 * builds a BookDetailFragment whose arguments carry the launching intent's "item_id", then places
 * that fragment in item_detail_container.
 */
package ru.garsalor.audiobooks;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts BookDetailFragment for the book given by the extra "item_id".
 */
public class BookDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // The id is copied from the intent unchanged, so the fragment sees exactly what the
            // caller put there, or null if the extra is absent.
            arguments.putString("item_id", getIntent().getStringExtra("item_id"));
            arguments.putString("", getPackageName());
            BookDetailFragment fragment = new BookDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }
    }
}
