/*
 * Shows a list of audiobooks and keeps that list up to date. At creation it builds the list from a
 * downloaded JSON file, or from a bundled raw resource if that fails, and shows it in a
 * RecyclerView. If the data is more than an hour old, or the list is empty, serial AsyncTasks
 * download the version, book-list and donations files. When they finish, the activity reloads the
 * list or checks the version again. Notification extras can send the user straight to a message
 * screen or a book. A stored app_version above the built-in number reveals store links and an ad.
 */
package ru.garsalor.audiobooks;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garsalor.audiobooks.advert.AdvertActivity;
import ru.garsalor.audiobooks.models.Book;
import ru.garsalor.audiobooks.models.ItemList;
import ru.garsalor.audiobooks.notifications.NotificationActivity;
import ru.garsalor.audiobooks.utils.Downloader;
import ru.garsalor.audiobooks.utils.Downloader.DownloadResult;
import ru.garsalor.audiobooks.utils.FileStore;
import ru.garsalor.audiobooks.utils.ImageCallback;
import ru.garsalor.audiobooks.utils.ImageLoadTask;

/**
 * An activity representing a list of Book.
 * The main activity presents a list of items. When an item is touched,
 * its details are shown in a {@link BookDetailActivity}, or, when the
 * layout has a detail container, in a pane beside the list.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Passed as a group to requestPermissions, but only when the read permission is missing.
     */
    private static String[] storagePermissions = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Tag used for every Log call in this activity, including calls from the inner tasks and the
     * view holder.
     */
    String logTag = "MainActivity";

    /** check if activity is running */
    private boolean isActive = true;

    /**
     * Saved under the key isOne in the my_settings preferences. It is read in onCreate, flipped by
     * the menu, and pushed to the checkbox in onPrepareOptionsMenu.
     */
    private boolean isOnePlay = false;

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean twoPane;

    /**
     * Assigned in onCreate before refreshDataIfStale runs, because that method reads and writes
     * it.
     */
    SharedPreferences settings;

    /**
     * Replaced as a whole by loadBooks. The adapter keeps a reference to the old items list, so
     * setupList must run again after each reload before the RecyclerView shows new data.
     */
    ItemList bookCollection = new ItemList();

    /** Set start screen */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Show all current books
        loadBooks();
        // Runs right after loadBooks so the no-data message matches the list just built.
        updateEmptyView();
        settings = getApplicationContext().getSharedPreferences("my_settings",
                MODE_PRIVATE);
        // Depends on both settings and the loaded collection. An empty collection forces a
        // download even inside the one-hour window.
        refreshDataIfStale();
        isOnePlay = settings.getBoolean("isOne", false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());
        // Button for tubbed menu
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> {
            startActivity(new Intent(view.getContext(), DonateTabbedActivity.class));
        });
        // Button on the end of list to tubbed menu
        findViewById(R.id.announce_1).setOnClickListener(this::onDonateClick);
        // The adapter reads twoPane only when a row is clicked, so it is fine to set it after this
        // call.
        setupList(findViewById(R.id.item_list));
        if (findViewById(R.id.item_detail_container) != null) {
            // The detail container view is present only in some layouts.
            // If this view is present, then the
            // activity should be in two-pane mode.
            twoPane = true;
        }
        // Fire-and-forget. It is queued on the same serial executor as the refresh tasks, so it
        // runs after them.
        new NewsSubscribeTask().execute();
        // Check notification, card, one book
        if (getIntent().getExtras() != null) {
            String message = "";
            // Each extra is read as a string. The first key equal to message or item_id decides
            // the screen, and the early return also skips checkAppVersion.
            for (String key : getIntent().getExtras().keySet()) {
                if (getIntent().getExtras() != null) {
                    message = getIntent().getExtras().getString(key);
                    Log.d(logTag, "Key: " + key + " Value: " + message);
                } else {
                    Log.d(logTag, "Key: " + key + " extras is null");
                    message = "";
                }
                if (key.equals("message")) {
                    // This local settings hides the field. The message goes to a separate
                    // preferences file named message before NotificationActivity is opened.
                    SharedPreferences settings = getApplicationContext()
                            .getSharedPreferences("message", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("message", message);
                    editor.apply();
                    openActivity(NotificationActivity.class);
                    return;
                }
                if (key.equals("item_id")) {
                    openBook(message);
                    return;
                }
            }
        }
        // Uses whatever version file is already stored. ConfigCheckTask calls this again once a
        // fresh file has been downloaded.
        checkAppVersion();
    }

    void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /**
     * In two-pane mode the detail fragment replaces the container beside the list. Otherwise
     * BookDetailActivity is started with the same item_id extra.
     */
    void openBook(@NonNull String id) {
        if (twoPane) {
            Bundle arguments = new Bundle();
            arguments.putString("item_id", id);
            // Adds the package name under an empty key, next to item_id.
            arguments.putString("", getPackageName());
            BookDetailFragment fragment = new BookDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.item_detail_container, fragment)
                    .commit();
        } else {
            Intent intent = new Intent(this, BookDetailActivity.class);
            intent.putExtra("item_id", id);
            startActivity(intent);
        }
    }

    /**
     * Compares the stored app_version with the built-in 114. For example, "120" gives 114 < 120,
     * so the hidden for_ads block, the three links and the ad are shown. "114" leaves them hidden.
     * A missing or malformed file throws JSONException, which is only logged.
     */
    void checkAppVersion() {
        FileStore fs = new FileStore();
        String json = fs.readFile(getApplicationContext(), FileNames.versionFileName);
        try {
            JSONObject jsonObj = new JSONObject(json);
            int cur = 114;
            String apk_version_txt = jsonObj.getString("app_version");
            int apk_version = Integer.parseInt(apk_version_txt);
            if (cur < apk_version) {
                findViewById(R.id.for_ads).setVisibility(View.VISIBLE);
                showNewVersionLinks();
                loadAds();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void showNewVersionLinks() {
        String link1 = "https://play.google.com/store/apps/details?id=" +
                "YOUR_APP_ID";
        String text1 = (String) getText(R.string.adverts_link_text_google_play);
        TextView textView1 = findViewById(R.id.new_version_google_play);
        setLinkText(link1, text1, textView1);
        String link2 = "https://appgallery.huawei.com/#/app/YOUR_APPGALLERY_APP_ID";
        String text2 = (String) getText(R.string.adverts_link_text_huawei_appgallery);
        TextView textView2 = findViewById(R.id.new_version_huawei_appgallery);
        setLinkText(link2, text2, textView2);
        String link3 = "https://audiobooks-web.example/downloads/app-release.apk";
        String text3 = (String) getText(R.string.apk);
        TextView textView3 = findViewById(R.id.new_version_apk);
        setLinkText(link3, text3, textView3);
    }

    /**
     * Wraps the text in an anchor, for example link x and text Get give <a href='x'>Get</a>.
     * LinkMovementMethod is what makes the span open the link when tapped.
     */
    static void setLinkText(String link, String text, TextView textView) {
        String link_default = "<a href='" + link + "'>";
        String link_data = link_default + text + "</a>";
        textView.setClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(link_data));
    }

    /**
     * Refreshes when the saved time plus 3600 seconds is not later than now. For example, saved
     * 10000 with now 13599 gives 13600 > 13599, so no refresh; at now 13600 it refreshes. With no
     * saved value the default is now-3600, so the first launch always refreshes.
     */
    void refreshDataIfStale() {
        Log.v(logTag, "Load file " + FileNames.listBooksFileName);
        long current_time = System.currentTimeMillis() / 1000;
        if( (settings.getLong("lastdateconfiguration",
                current_time - 3600) + 3600 <= current_time)
                || bookCollection.items.isEmpty()) {
            // Load configuration. Tasks run one at a time in this order, so the list task's
            // redraw reads the new configuration version.
            ConfigCheckTask configCheck = new ConfigCheckTask();
            configCheck.execute();
            // Load list books
            Log.v(logTag, "Load data start");
            LoadDataTask loadData = new LoadDataTask();
            loadData.execute();
            // The timestamp is written as soon as the tasks are queued, whether or not the
            // downloads later succeed.
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("lastdateconfiguration", current_time);
            editor.apply();
        }
    }

    /** Downloads data from a network */
    class LoadDataTask extends AsyncTask<String, Void, Boolean>{

        @Override
        protected Boolean doInBackground(String... strings) {
            // Only the book-list download decides success. The donations result is ignored.
            boolean is_success;
            Log.v(logTag, "Load file " + FileNames.listBooksFileName);
            is_success = downloadFile("https://audiobooks.example/",
                    FileNames.listBooksFileName);
            Log.v(logTag, "Load data donations.json");
            downloadFile("https://audiobooks.example/",
                    FileNames.donationsFileName);
            return is_success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean is_success) {
            // Runs on the main thread. isActive stops a task that outlives the activity from
            // touching views after onDestroy.
            if(is_success && isActive) {
                // update data for users
                loadBooks();
                updateEmptyView();
                // A new adapter is needed because loadBooks replaced the list the old adapter
                // pointed to.
                setupList(findViewById(R.id.item_list));
            }
        }
    }

    class ConfigCheckTask extends  AsyncTask<String, Void, Boolean>{
        @Override
        protected Boolean doInBackground(String... strings) {
            return downloadFile("https://audiobooks.example/", FileNames.versionFileName);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean is_success) {
            // Runs again on the fresh version file, so store links can appear without a restart.
            if(is_success && isActive) {
                // update data for users
                checkAppVersion();
            }
        }
    }

    /** Downloads url prefix + file name and stores it under the file name if it is JSON */
    public boolean downloadFile(String... url_and_name) {
        // Index 0 is the URL prefix and index 1 is the file name. The name is both added to the
        // URL and used as the local file name.
        FileStore fs = new FileStore();
        DownloadResult download = Downloader.download(url_and_name[0] + url_and_name[1]);
        if(!download.success) return false;
        // The body is kept if it parses as either a JSON object or a JSON array. A list body fails
        // the first test but passes the second. Any other body is not written, so the earlier file
        // stays in place.
        boolean is_ok_json = false;
        try {
            new JSONObject(download.body);
            is_ok_json = true;
        } catch (Exception e){
            Log.v(logTag, "Download Exception: " + e.getMessage());
        }
        try {
            new JSONArray(download.body);
            is_ok_json = true;
        } catch (Exception e){
        }
        // Returning false here means LoadDataTask and ConfigCheckTask leave the screen unchanged.
        if(!is_ok_json) return false;
        fs.writeFile(download.body, getApplicationContext(), url_and_name[1]);
        return download.success;
    }


    // Get configuration version from storage
    int getConfigVersion() {
        // Stays 0 when the version file is missing or unreadable. That sends loadBooks to the
        // bundled raw list.
        int version = 0;
        String data_loaded;
        FileStore fs = new FileStore();
        data_loaded = fs.readFile(getApplicationContext(), FileNames.versionFileName);
        try {
            JSONObject jsonObj = new JSONObject(data_loaded);
            String config = jsonObj.getString("configuration_version");
            version = Integer.parseInt(config);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Binds each Book to an item_list_content row. It holds the list it was given rather than a
     * copy of it.
     */
    public class BookListAdapter
            extends RecyclerView.Adapter<BookListAdapter.BookViewHolder> {

        private final List<Book> books;

        public BookListAdapter(List<Book> items) {
            books = items;
        }

        /**
         * Looks up a string resource by name at runtime. Returns "" when no resource has that
         * name.
         */
        private String getStringByName(String name) {
            String package_name = getPackageName();
            int resId = getResources().getIdentifier(name, "string",
                    package_name);
            if (resId > 0) return getString(resId);
            else return "";
        }

        @Override
        public BookViewHolder onCreateViewHolder(
                ViewGroup parent,
                int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_content, parent, false);
            return new BookViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final BookViewHolder holder, int position) {
            // The book is stored on the holder so the click listener and onImageLoaded read the
            // row's current book, not one captured earlier.
            holder.book = books.get(position);
            holder.showCover(books.get(position).imageUrl);
            String title = books.get(position).name;
            holder.titleView.setText(title);
            // The author comes from a resource named "a" plus the id, for example a7 for id 7.
            // When the book has a non-empty imageUrl, the JSON author replaces it.
            String authorResourceName = "a" + books.get(position).id;
            String author = getStringByName(authorResourceName);
            if(!books.get(position).imageUrl.isEmpty()) {
                author = books.get(position).author;
            }
            holder.authorView.setText(author);
            // Flag
            if(!books.get(position).status.isEmpty()) {
                holder.statusView.setVisibility(View.VISIBLE);
            } else {
                holder.statusView.setVisibility(View.INVISIBLE);
            }
            holder.statusView.setText(books.get(position).status);
            // Only whether color is empty matters; its value is never read. Setting the background
            // to 0 clears any badge background left by the recycled row's earlier book.
            if(!books.get(position).color.isEmpty()) {
                holder.statusView.setBackgroundResource(
                        R.drawable.bg_rounded_in_process);
            } else {
                holder.statusView.setBackgroundResource(0);
            }

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                            // Reads holder.book when the row is clicked, which follows rebinds of
                            // a recycled row.
                            openBook (holder.book.id);
                }
            });
        }

        @Override
        public int getItemCount() {
            return books.size();
        }

        /**
         * Acts as the ImageLoadTask callback, so a downloaded cover comes back to the row that
         * asked for it.
         */
        public class BookViewHolder extends RecyclerView.ViewHolder
                implements ImageCallback {
            public final View rootView;
            public final TextView titleView;
            public final TextView authorView;
            public final TextView statusView;
            public final ImageView coverView;
            public Book book;

            public BookViewHolder(View view) {
                super(view);
                rootView = view;
                titleView = view.findViewById(R.id.id);
                authorView = view.findViewById(R.id.author);
                statusView = view.findViewById(R.id.status);
                coverView = view.findViewById(R.id.image);
            }

            /**
             * Returns image from storage
             * @param fileName
             */
            Bitmap loadCover(String fileName) {
                // Covers are cached in the app-private images directory, keyed by the last part of
                // the URL.
                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                File directory = cw.getDir("images", Context.MODE_PRIVATE);
                File f = new File(directory, fileName);
                try (FileInputStream in = new FileInputStream(f)) {
                    return BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Also reached when the file is not cached yet. showCover treats null as a signal
                // to download.
                return null;
            }

            /**
             * Save cover to storage
             * @param bitmapImage
             * @param fileName
             */
            void saveCover(Bitmap bitmapImage, String fileName) {
                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                File directory = cw.getDir("images", Context.MODE_PRIVATE);
                File mypath = new File(directory, fileName);

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(mypath);
                    // Use the compress method on the BitMap object to write image to the OutputStream
                    bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            /** Shows cover. Download if need */
            public void showCover(String url) {
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                Bitmap bitmap = loadCover(fileName);
                if(bitmap != null) {
                    int target_width = 300;
                    int target_height = 380;
                    // Cached covers are scaled to a fixed 300 by 380, and the view's layout size
                    // is set to match.
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, target_width, target_height, true);
                    coverView.setImageBitmap(scaled);
                    coverView.getLayoutParams().width = target_width;
                    coverView.getLayoutParams().height= target_height;
                } else {
                    // A recycled row must not keep the cover of the book it showed before.
                    coverView.setImageDrawable(null);
                    // Downloads in the background and reports back through onImageLoaded or
                    // onImageFailed on this holder.
                    ImageLoadTask imageLoadTask = new ImageLoadTask(this);
                    imageLoadTask.execute(url);
                }
            }

            @Override
            public void onImageLoaded(Bitmap bitmap, String fileName) {
                // The cover is cached under its file name even when the row now shows another
                // book, so the next bind finds it on disk.
                saveCover(bitmap, fileName);
                // The row may have been recycled for another book while this cover loaded.
                if (!book.imageUrl.endsWith("/" + fileName)) {
                    return;
                }
                int target_width = 300;
                int target_height = 380;
                // The downloaded bitmap is shown unscaled, while the view's size is set to the
                // same 300 by 380 as for cached covers.
                coverView.setImageBitmap(bitmap);
                coverView.getLayoutParams().width = target_width;
                coverView.getLayoutParams().height= target_height;
            }

            @Override
            public void onImageFailed() {
                // Only logs. The cover stays cleared, and a later bind tries the download again.
                Log.v(logTag, "onError()");
            }

            @Override
            public String toString() {
                return super.toString() + " '" + authorView.getText() + "'";
            }
        }
    }

    /** Refresh list book */
    private void loadBooks() {
        // Reset first, so a failure on both paths leaves an empty list for updateEmptyView.
        bookCollection = new ItemList();
        int configVersion = getConfigVersion();
        // Load new version
        if(configVersion > 3) {
            String data_loaded;
            FileStore fs = new FileStore();
            data_loaded = fs.readFile(getApplicationContext(),
                    FileNames.listBooksFileName);
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(data_loaded);
                bookCollection = new ItemList();
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Book b;
                    String imageUrl;
                    // The cover URL comes from imageUrl, or from url when imageUrl is absent.
                    // Missing description, status or color default to "".
                    if(jsonObject.has("imageUrl")) {
                        imageUrl = jsonObject.getString("imageUrl");
                    } else {
                        imageUrl = jsonObject.getString("url");
                    }
                    String description = "";
                    if(jsonObject.has("description")) {
                        description = jsonObject.getString("description");
                    }
                    String status = "";
                    if(jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                    }
                    String color = "";
                    if(jsonObject.has("color")) {
                        color = jsonObject.getString("color");
                    }
                    // id, name and author are required. A missing one throws JSONException, which
                    // abandons this pass and falls through to the raw resource.
                    b = new Book(jsonObject.getString("id"),
                            jsonObject.getString("name"),
                            jsonObject.getString("author"),
                            imageUrl, description, status, color);
                    bookCollection.add(b);
                }
                // Returns only after the whole array has parsed, so the fallback below is skipped
                // only on full success.
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // If error when loading new file
        int id = getResources().getIdentifier("list_books", "raw",
                getPackageName());
        if (id > 0) {
            InputStream inputStream = getResources().openRawResource(id);
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                // Reads the resource as UTF-8 in 1024-char chunks into a single string before
                // parsing it.
                Reader reader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));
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
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String jsonString = writer.toString();
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(jsonString);
                // Replaces whatever the failed first pass may have added. In this format the cover
                // always comes from url.
                bookCollection = new ItemList();
                for(int i=0; i<jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Book b;
                    String description = "";
                    String color = "";
                    String status = "";
                    if(jsonObject.has("description")) {
                        description = jsonObject.getString("description");
                    }
                    if(jsonObject.has("color")) {
                        color = jsonObject.getString("color");
                    }
                    if(jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                    }
                    b = new Book(jsonObject.getString("id"),
                            jsonObject.getString("name"),
                            jsonObject.getString("author"),
                            jsonObject.getString("url"),
                            description, status,
                            color);
                    bookCollection.add(b);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** Show ad view */
    void loadAds() {
        // Called only from checkAppVersion, once a newer app_version has been found.
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void setupList(@NonNull RecyclerView recyclerView) {
        recyclerView.setAdapter(new BookListAdapter(bookCollection.items));
        // Turning off nested scrolling lets the list scroll smoothly inside the screen's outer
        // scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
    }

    // Opens the donation screen
    private void onDonateClick(View view) {
        startActivity(new Intent(view.getContext(), DonateTabbedActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_donate_tabbed, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        Log.v(logTag, "onDestroy()");
        super.onDestroy();
        // Cleared so that task callbacks that finish later skip UI work.
        isActive = false;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_advert:
                openActivity(AdvertActivity.class);
                break;
            case R.id.action_isoneplay:
                // The new state is the inverse of the current check mark. It is shown in a toast
                // and saved at once, so the next onCreate restores it.
                isOnePlay = !item.isChecked();
                item.setChecked(isOnePlay);
                int id_text;
                if(isOnePlay) {
                    id_text = R.string.play_one;
                } else {
                    id_text = R.string.play_all;
                }
                Toast.makeText(getApplicationContext(), id_text,
                        Toast.LENGTH_LONG).show();
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("isOne", isOnePlay);
                editor.apply();
                break;
            case R.id.action_notification:
                openActivity(NotificationActivity.class);
                break;
            case R.id.action_access:
                // The toast shows one of two fixed messages, based on whether the read permission
                // is granted when this line runs.
                requestStoragePermission(this);
                int readPermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                String text;
                if(readPermission == PackageManager.PERMISSION_GRANTED) {
                    text = "Доступ предоставлен";
                } else {
                    text = "Нет доступа";
                }
                Toast.makeText(getApplicationContext(), text,
                        Toast.LENGTH_LONG).show();
                break;
        }

        // Every case falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the checkbox in line with isOnePlay every time the menu is shown.
        MenuItem itemOnePlay = menu.findItem(R.id.action_isoneplay);
        itemOnePlay.setChecked(isOnePlay);
        return true;
    }

    /**
     * Check permission
     * @param activity - current activity
     */
    public static void requestStoragePermission(Activity activity) {
        // Checks only the read permission. If it is missing, both storage permissions are
        // requested with request code 1.
        int storagePermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            // If doesn't have permission so prompt the user.
            ActivityCompat.requestPermissions(activity,
                    storagePermissions,
                    1
            );
        }
    }

    /** Runs the Firebase Messaging call for the "news" topic in the background */
    class NewsSubscribeTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // Moves the topic subscription off the main thread. The empty result is not used.
            FirebaseMessaging.getInstance().subscribeToTopic("news");
            return "";
        }

        @Override
        protected void onPostExecute(String result) {}
    }

    private void updateEmptyView() {
        // The no-data message is visible only when the collection has no items.
        int empty = bookCollection.items.isEmpty() ? View.VISIBLE : View.GONE;
        findViewById(R.id.no_data_message).setVisibility(empty);
    }

}
