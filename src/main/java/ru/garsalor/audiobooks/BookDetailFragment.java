/*
 * Shows one book's page. onCreate reads the book id from the arguments, starts a background
 * refresh of the book's count and chapter-list files when the stored timestamp is older than the
 * refresh interval, and looks up the book's record in the downloaded or bundled book list.
 * onCreateView fills the header, cover and links, then refreshUi reads the cached or bundled
 * counts and rebuilds the chapter adapter. Binding to PlayService in onStart triggers another
 * refreshUi and a one-second loop that pushes track duration and position into the adapter; onStop
 * unbinds and ends the loop. A broadcast receiver, live between onResume and onPause, and a
 * successful download also call refreshUi.
 */
package ru.garsalor.audiobooks;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garsalor.audiobooks.models.Book;
import ru.garsalor.audiobooks.models.BookCatalog;
import ru.garsalor.audiobooks.models.PagedJson;
import ru.garsalor.audiobooks.utils.Downloader;
import ru.garsalor.audiobooks.utils.FileStore;
import ru.garsalor.audiobooks.utils.ImageCallback;
import ru.garsalor.audiobooks.utils.ImageLoadTask;
import ru.garsalor.audiobooks.utils.TimeFormatter;
import ru.garsalor.audiobooks.services.PlayService;

/**
 * Shows the details and the chapter list of a single book.
 */
public class BookDetailFragment extends Fragment implements ImageCallback {

    /**
     * Built from the fragment's own toString, so each instance logs under its own tag.
     */
    final String logTag = this.toString();

    /**
     * Replaced on every refreshUi; the progress loop and onPause always act on the current
     * adapter.
     */
    private RecordAdapter chapterAdapter;

    // Binding to the PlayService
    PlayService playService;

    /**
     * True only between onServiceConnected and the unbind in onStop; playService is read only while
     * this is set.
     */
    boolean serviceBound = false;

    /**
     * Parsed from the item_id argument in onCreate and left at 0 if that argument is missing or
     * not a number. It is used to build file, preference and resource names, e.g. bookId 5 gives
     * book5count.json and lastdate5.
     */
    int bookId = 0;

    /**
     * Its meta field holds the counts JSON; refreshUi shows the available and total numbers from
     * it.
     */
    PagedJson bookStats = new PagedJson();
    private Book bookInfo;

    /**
     * Seconds between network refreshes of one book's data: 3600, one hour.
     */
    int refreshIntervalSec = 60 * 60;

    /**
     * Set by onPreExecute and cleared by onPostExecute and onDestroy, so a finished download redraws only
     * while this stays true.
     */
    private boolean firstLoad = true;
    /**
     * Set in onDestroy so late callbacks do not touch views once the fragment is gone.
     */
    private boolean destroyed = false;

    // refresh time handler
    private Handler progressHandler;
    private Runnable progressRunnable;
    /**
     * Set in onCreateView and written again by onImageLoaded when a downloaded cover arrives.
     */
    private ImageView coverView = null;

    /**
     * The my_settings store: the last played id_book and id_record, plus one lastdate<bookId>
     * timestamp in seconds per book.
     */
    SharedPreferences prefs;

    BookCatalog bookCatalog;
    View rootView;
    /**
     * Non-null only between onResume and onPause.
     */
    BroadcastReceiver updateReceiver;

    /**
     * Replaces the list's adapter with a new RecordAdapter that marks currentRecordId and whether
     * playback is active. Before the service binds, the item counts as not playing. Nested
     * scrolling is turned off so the list scrolls with its parent.
     */
    private void setupChapterList(RecyclerView recyclerView, int bookId, int currentRecordId) {
        Log.v(logTag, "Setup RecyclerView: " + bookId);
        if (!isAdded()) {
            Log.v(logTag, "Setup RecyclerView: is added false");
        }

        boolean isItemPlaying = serviceBound ? playService.isPlayerActive() : false;
        chapterAdapter = new RecordAdapter(getActivity(), currentRecordId, bookId, isItemPlaying);
        recyclerView.setAdapter(chapterAdapter);

        recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * Connecting both redraws the page with the service's play state and starts the progress loop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        void startProgressTimer() {
            Log.v(logTag, "RegisterTaskEverySecondGetPlayTime()");

            // Only one update loop may exist. onStop nulls the handler so the next connection can
            // start a new one.
            if (progressHandler != null) {
                return;
            }

            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    // The duration is divided by 1000 before formatting, e.g. 125000 becomes 125;
                    // the raw duration and position go to the adapter unchanged.
                    String timeStr = TimeFormatter.formatTime(playService.getTrackDuration() / 1000);
                    chapterAdapter.updateProgress(timeStr, playService.getTrackDuration(), playService.getPlaybackPosition());

                    // Signal to update again in a bit...
                    progressHandler.postDelayed(this, 1000);
                }
            };
            // ... and start it immediately.
            progressRunnable.run();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.v(logTag, "onServiceConnected()");
            // The binder is cast to PlayService.LocalBinder to reach the service object directly.
            PlayService.LocalBinder b = (PlayService.LocalBinder) binder;
            playService = b.getService();
            serviceBound = true;

            // refreshUi runs first so the adapter the loop updates is already built with the
            // service's play state.
            refreshUi();
            startProgressTimer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the flag; the progress loop is ended by onStop.
            serviceBound = false;
            Log.v(logTag, "onServiceDisconnected");
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        Log.v(logTag, "onStart()");

        // BIND_AUTO_CREATE creates the service if needed, so each onStart leads to a connection
        // callback.
        final Intent intent = new Intent(getActivity(), PlayService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(logTag, "onStop()");
        // onStart always binds, so the connection is released here even if it never connected or
        // has disconnected.
        Log.v(logTag, "unbind service");
        getActivity().unbindService(serviceConnection);
        serviceBound = false;

        // stop updating progress
        if (progressHandler != null) {
            // Passing null removes every pending runnable and message of this handler, which ends
            // the one-second loop.
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }
    }

    /**
     * Reloads the counts, shows the available-of-total label when at least one record is
     * available, and rebuilds the chapter list. It is called from onCreateView, on service
     * connection, on broadcasts and after a successful download, so it can run several times for
     * one view.
     */
    void refreshUi() {
        Log.v(logTag, "applyChanges");

        if (destroyed) {
            return;
        }

        // set latest counts
        if (!loadCountsFromCache(bookId)) {
            loadCountsFromRaw(bookId);
        }

        // With a count of 12 and a total of 40, the label reads Доступно 12 из 40. A count of 0
        // leaves the label as the layout defines it.
        if (bookStats.getCount() > 0) {
            rootView.findViewById(R.id.totalCount).setVisibility(View.VISIBLE);

            TextView totalCountLabel = rootView.findViewById(R.id.totalCount);
            int total = bookStats.getCount();
            int totalAll = bookStats.getTotal();
            String countStr = "Доступно " + total;
            countStr += " из " + totalAll;
            totalCountLabel.setText(countStr);
            totalCountLabel.setVisibility(View.VISIBLE);
        }

        // -1 means no record is highlighted: either nothing was played yet or the last played book
        // is a different one.
        int currentRecordId = -1;
        if (prefs.getInt("id_book", -1) == bookId) {
            currentRecordId = prefs.getInt("id_record", -1);
        }

        RecyclerView recyclerView = rootView.findViewById(R.id.item_list_play);
        setupChapterList(recyclerView, bookId, currentRecordId);

        // Keeps focus on the top panel rather than on the rebuilt list.
        recyclerView.setFocusable(false);
        rootView.findViewById(R.id.topPanel).requestFocus();
    }

    /**
     * Starts a download once the stored lastdate for this book plus the interval has passed. With
     * no stored value the default is now − 3600, so lastDate + 3600 <= now holds and the first
     * call always downloads.
     */
    void requestBookDataIfStale(int bookId) // Try to load book list and count
    {
        Log.d(logTag, "Try load data");
        // Load latest counts
        long currentTime = System.currentTimeMillis() / 1000L;
        long lastDate = prefs.getLong("lastdate" + bookId, currentTime - refreshIntervalSec);
        if (lastDate + refreshIntervalSec <= currentTime) {
            Log.v(logTag, "Load data start");

            // The new time is stored before the download starts, so another call within the hour
            // starts no second download; onPostExecute rolls it back on failure.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("lastdate" + bookId, currentTime);
            editor.apply();

            LoadBookDataTask task = new LoadBookDataTask();
            task.execute();
        }
    }

    /**
     * Returns true only when the cached count file parses as a JSON object, whose contents then
     * replace bookStats.meta. Empty or malformed text makes the parse throw, so the method returns
     * false and leaves bookStats unchanged.
     */
    boolean loadCountsFromCache(int bookId) {
        String result = new FileStore().readFile(getActivity(), "book" + bookId + "count.json");
        Log.v(logTag, "result read file: " + result);

        try {
            bookStats.meta = new JSONObject(result);
            return true;

        } catch (JSONException e) {
            // no usable cached counts
        }

        return false;
    }

    /**
     * Fallback for the counts: reads the raw resource named book<id>count in full as UTF-8 text
     * into bookStats.meta. If no such resource exists, bookStats keeps what it held; read and
     * parse failures are only printed.
     */
    void loadCountsFromRaw(int bookId) {
        if (destroyed) {
            return;
        }

        String packageName = getArguments().getString("");

        // Get id
        int resourceId = getResources().getIdentifier("book" + bookId + "count", "raw", packageName);
        // getIdentifier returns 0 when no resource with that name exists.
        if (resourceId <= 0) {
            return;
        }

        InputStream inputStream = getResources().openRawResource(resourceId);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int n;
            // Reads in 1024-char chunks until read returns -1, appending exactly n chars each
            // time.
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

        try {
            bookStats.meta = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches the downloaded book list and builds bookInfo from the first entry whose id matches
     * bookId. Returns false on an empty file, no match or any JSON error. Here description is
     * required, so an entry without it makes getString throw and the search ends with false.
     */
    boolean loadBookFromCachedList() {
        String cachedList = new FileStore().readFile(getContext(), FileNames.listBooksFileName);
        try {
            if (cachedList.isEmpty()) {
                return false;
            }

            JSONArray books = new JSONArray(cachedList);
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);

                // Ids are compared as strings, so "5" matches bookId 5 but "05" does not.
                if (book.getString("id").equals("" + bookId)) {
                    // The cover address is imageUrl when present, otherwise url; a missing status
                    // or color becomes an empty string.
                    bookInfo = new Book(book.getString("id"),
                            book.getString("name"),
                            book.getString("author"),
                            book.has("imageUrl") ? book.getString("imageUrl") : book.getString("url"),
                            book.getString("description"),
                            book.has("status") ? book.getString("status") : "",
                            book.has("color") ? book.getString("color") : ""
                    );
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs the same lookup over the bundled list_books raw resource, used when the cached list
     * gives no match. The loop does not stop at a match, so with repeated ids the last match wins;
     * description is optional in this list.
     */
    void loadBookFromRawList() {
        String packageName = getContext().getPackageName();

        // Get id
        int resourceId = getResources().getIdentifier("list_books", "raw", packageName);
        if (resourceId <= 0) {
            return;
        }

        InputStream inputStream = getResources().openRawResource(resourceId);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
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

        try {
            JSONArray books = new JSONArray(jsonString);
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);

                if (book.getString("id").equals("" + bookId)) {
                    bookInfo = new Book(book.getString("id"),
                            book.getString("name"),
                            book.getString("author"),
                            book.has("imageUrl") ? book.getString("imageUrl") : book.getString("url"),
                            book.has("description") ? book.getString("description") : "",
                            book.has("status") ? book.getString("status") : "",
                            book.has("color") ? book.getString("color") : ""
                    );
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String fileName) {
        // Once the page is gone its activity is too, so a late cover is dropped.
        if (destroyed) {
            return;
        }
        // Saving under the same file name lets the next onCreateView load the cover from disk
        // instead of downloading it.
        saveCoverToDisk(bitmap, fileName);

        // Show downloaded image
        coverView.setImageBitmap(bitmap);
        ViewGroup.LayoutParams params = coverView.getLayoutParams();
        // The same 250 x 350 size that onCreateView uses when scaling a cover loaded from disk.
        params.width = 250;
        params.height = 350;
    }

    @Override
    public void onImageFailed() {
        Log.v(logTag, "onError()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        bookCatalog = new BookCatalog(getContext());
        prefs = getActivity().getSharedPreferences("my_settings", Context.MODE_PRIVATE);

        // Without a usable item_id no download is requested and bookId stays 0.
        if (getArguments().containsKey("item_id") && getArguments().getString("item_id") != null) {
            String id = getArguments().getString("item_id");
            try {
                bookId = Integer.parseInt(id);
            } catch (NumberFormatException nfe) {
                Log.v("error", "Could not parse " + nfe);
            }

            // A parse failure still reaches this call, with bookId 0.
            requestBookDataIfStale(bookId);
        }

        // bookInfo is set here, since onCreateView reads bookInfo.imageUrl; it stays null for a book
        // in neither list.
        if (!loadBookFromCachedList()) {
            loadBookFromRawList();
        }
    }

    /**
     * Fills the static parts of the page from bookInfo and BookCatalog, then calls refreshUi for
     * the counts and chapter list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater
                .inflate(R.layout.book_detail, container, false);

        // Load the image
        coverView = rootView
                .findViewById(R.id.imageBook);

        // Load or download image. A book in neither list has no cover URL.
        String url = bookInfo != null ? bookInfo.imageUrl : "";
        // The file name is the text after the last slash, e.g. a URL ending in /covers/b5.jpg
        // gives b5.jpg; an empty URL gives an empty name.
        String fileName = url.substring(url.lastIndexOf('/') + 1);

        // A null result, when the file cannot be opened or decoded, sends control to the download
        // branch.
        Bitmap bitmap = loadCoverFromDisk(fileName);
        if (bitmap != null) {
            bitmap = Bitmap.createScaledBitmap(bitmap, 250, 350, true);
            coverView.setImageBitmap(bitmap);
        } else  // Download book cover image
        {
            // Download the book cover image from internet
            new ImageLoadTask(this).execute(url);
        }

        // The string resource d<bookId>, e.g. d5, is the fallback description; 0 when absent.
        int resId = getResources().getIdentifier("d" + bookId, "string",
                getArguments().getString(""));

        ((TextView) rootView.findViewById(R.id.bookName)).setText(bookCatalog.getName(bookId));
        ((TextView) rootView.findViewById(R.id.book_author)).setText(bookCatalog.getAuthor(bookId));

        // An empty reader value hides the row instead of showing an empty label.
        if (!bookCatalog.getValue(bookId, "reader").equals("")) {
            ((TextView) rootView.findViewById(R.id.book_reader)).setText("Читает: " + bookCatalog.getValue(bookId, "reader"));
        } else {
            rootView.findViewById(R.id.book_reader).setVisibility(View.GONE);
        }

        // Prefer the description from the book list, then the string resource
        String description = bookInfo != null && !bookInfo.description.equals("") ? bookInfo.description : (resId > 0) ? getString(resId) : "";
        ((TextView) rootView.findViewById(R.id.item_detail)).setText(Html.fromHtml(description));

        // The text-formats link is built and shown only when the catalog has a text link for this
        // book.
        String htmlText = "";
        String link = bookCatalog.getTextLink(bookId);
        if (!link.isEmpty()) {
            htmlText = "<a href='" + link + "'>";
            htmlText += getString(R.string.text_formats);
            htmlText += "</a>";
        }
        TextView textFormatsLink = rootView.findViewById(R.id.link_to_text_formats);
        textFormatsLink.setClickable(true);
        textFormatsLink.setMovementMethod(LinkMovementMethod.getInstance());
        textFormatsLink.setText(Html.fromHtml(htmlText));
        if (link.isEmpty()) {
            textFormatsLink.setVisibility(View.GONE);
        }

        String strText;
        // The audio link is used when present; an empty one switches to the book's page link with
        // the link_to_book label.
        String linkAudio = bookCatalog.getAudioLink(bookId);
        strText = "<a href='" + linkAudio + "'>";
        strText += getString(R.string.audio_formats);
        strText += "</a>";
        if (linkAudio.isEmpty()) {
            linkAudio = bookCatalog.getBookLink(bookId);
            strText = "<a href='" + linkAudio + "'>";
            strText += getString(R.string.link_to_book);
            strText += "</a>";
        }

        TextView textBook = rootView.findViewById(R.id.link_text_to_audio);
        textBook.setClickable(true);
        // LinkMovementMethod makes the anchor in the HTML text respond to taps.
        textBook.setMovementMethod(LinkMovementMethod.getInstance());
        textBook.setText(Html.fromHtml(strText));

        refreshUi();

        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.v(logTag, "onDestroy()");
        super.onDestroy();
        // After this, refreshUi, loadCountsFromRaw and onImageLoaded return early, and a download
        // still running will not redraw.
        destroyed = true;
        firstLoad = false;

        if (progressHandler != null) {
            Log.v(logTag, "onDestroy() removeCallbacksAndMessages");
            progressHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Downloads params[0] + params[1] and writes the body to the file named params[1], but only
     * when it parses as a JSON object or array. Returns false on a failed download or invalid
     * JSON, otherwise true after writing.
     */
    public boolean downloadAndSave(String... params) {
        FileStore fs = new FileStore();

        // params[0] - URL
        // params[1] - file name
        // params[2] - book id
        final Downloader.DownloadResult result = Downloader.download(params[0] + params[1]);

        if (!result.success) {
            return false;
        }

        // Validate result
        boolean isValidJson = false;
        // Both parses are tried, so a body passes if either succeeds, e.g. "[1,2]" fails as an
        // object but passes as an array.
        try {
            new JSONObject(result.body);
            isValidJson = true;
        } catch (Exception exception1) {
            // Ignore
        }
        try {
            new JSONArray(result.body);
            isValidJson = true;
        } catch (Exception exception2) {
            // Ignore
        }

        if (!isValidJson) {
            return false;
        }

        // For the count file this is the cache that loadCountsFromCache reads.
        fs.writeFile(result.body, getContext(), params[1]);
        return result.success;
    }

    /**
     * Fetches the book's count and chapter-list files in the background. Back on the main thread
     * it rolls back the refresh time on failure or redraws on success.
     */
    class LoadBookDataTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... buf) {
            boolean result = downloadAndSave("https://audiobooks.example/",
                    "book" + bookId + "count.json", "" + bookId);

            // &= still runs the second download after a failed first one; the result is true only
            // if both succeed.
            result &= downloadAndSave("https://audiobooks.example/",
                    "book" + bookId + "list.json", "" + bookId);

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            Log.d(logTag, "onPostExecute()");

            // If action failed return "old" date
            if (!result) {
                // Storing now − 3600 makes the next requestBookDataIfStale call treat the data as
                // stale at once.
                long currentTime = System.currentTimeMillis() / 1000L;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("lastdate" + bookId, currentTime - refreshIntervalSec);
                editor.apply();
            }

            // Redraws only if nothing, such as onDestroy, cleared firstLoad in the meantime.
            if (result && firstLoad) {
                refreshUi();
            }

            firstLoad = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            firstLoad = true;
        }
    }

    /**
     * Writes the bitmap as lossless PNG into the app-private images directory under the given
     * name, the place loadCoverFromDisk reads from; errors are printed and ignored.
     */
    void saveCoverToDisk(Bitmap bitmapImage, String imageFileName) {
        ContextWrapper cw = new ContextWrapper(getActivity());
        File directory = cw.getDir("images", Context.MODE_PRIVATE);
        File mypath = new File(directory, imageFileName);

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

    /**
     * Returns the decoded bitmap, or null when the file is missing or cannot be decoded;
     * try-with-resources closes the stream.
     */
    Bitmap loadCoverFromDisk(String imageFileName) {
        Bitmap bitmap = null;
        ContextWrapper cw = new ContextWrapper(getActivity());
        File directory = cw.getDir("images", Context.MODE_PRIVATE);
        File f = new File(directory, imageFileName);
        try (FileInputStream in = new FileInputStream(f)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onPause() {
        Log.v(logTag, "onPause");

        // chapterAdapter is still null if no refreshUi has run yet.
        if (chapterAdapter != null) {
            chapterAdapter.stop();
        }

        // Unregister since the activity is paused.
        if (updateReceiver != null) {
            getActivity().unregisterReceiver(updateReceiver);
            // Set to null so a second call does not unregister again and onResume can register a new
            // receiver.
            updateReceiver = null;
        }

        super.onPause();
    }

    /**
     * A new receiver is made on each resume. Its onReceive runs on the main thread, where
     * refreshUi may touch views.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Refresh the screen when an update is broadcast
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v(logTag, "onReceive !!!");
                refreshUi();
            }
        };

        // Register on receive
        IntentFilter filter = new IntentFilter("me");
        getActivity().registerReceiver(updateReceiver, filter);
    }
}
