/*
 * Shows the records of one book as a list of rows, each with a title, a play/pause toggle, a seek
 * bar and a total-time label, and drives PlayService through intents. The constructor fills the
 * book model: count metadata from a stored "book<N>count.json" file or else a raw resource, then
 * the record list from a raw resource, replaced by a stored list file when that file parses.
 * Binding and clicks keep one highlighted row, tracked by selectedRecord and the last* view
 * fields. updateProgress later writes the total time and position into that row. A finished
 * seek-bar drag sends the chosen position to the service, and play and pause clicks send commands.
 */
package ru.garsalor.audiobooks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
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

import ru.garsalor.audiobooks.models.PagedJson;
import ru.garsalor.audiobooks.services.PlayService;
import ru.garsalor.audiobooks.utils.FileStore;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

    private Context context;
    /**
     * Each adapter keeps its own; they are cleared when the row's views are bound to another
     * record.
     */
    private TextView lastTitleView;
    private SeekBar lastSeekBar;
    private TextView lastTotalView;
    /**
     * Built from this instance's toString, so log lines from different adapter instances can be
     * told apart.
     */
    final String logTag = this.toString();
    private PagedJson bookModel = new PagedJson();
    /**
     * While scrubbing is true, updateProgress leaves the bar position alone, so it does not jump
     * under the user's finger.
     */
    boolean playing, scrubbing = false;
    private ToggleButton lastCheckedButton;
    /**
     * Position of the last clicked row, paused or played, starting at 0. On play, a different
     * value means a new record was picked, so the old row's total text is cleared.
     */
    private int selectedPosition;
    /**
     * Set only by stop(); only loadCountFromRaw checks it and returns without loading.
     */
    private boolean stopped = false;

    /**
     * Opened at the end of the constructor; only the play click writes to it, storing the current
     * book id under "id_book".
     */
    SharedPreferences preferences;

    /**
     * Looks up a row's views once; the seek bar starts disabled and is enabled only once a total
     * time is known.
     */
    public class RecordViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView totalView;
        public final View rootView;
        final ToggleButton playPauseButton;
        public final SeekBar seekBar;



        public RecordViewHolder(final View view) {
            super(view);
            this.rootView = view;
            playPauseButton = view.findViewById(R.id.playPauseButton);
            titleView = view.findViewById(R.id.play_text);
            seekBar = view.findViewById(R.id.seekbar);
            seekBar.setEnabled(false);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int progress = 0;


                @Override
                public void onProgressChanged(SeekBar seekBar, int progressChanged, boolean fromUser) {

                    progress = progressChanged;

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    scrubbing = true;
               }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    scrubbing = false;
                    // Only the released value is sent, as a "position" extra, so a drag causes one
                    // seek instead of one per step.
                    context.startService(new Intent(context, PlayService.class).putExtra("position", progress));
                }
            });
            totalView = view.findViewById(R.id.play_total);
        }
    }

    public RecordAdapter( Context context, int newSelectedRecord, int newSelectedBook, boolean newPlaying) {
        Log.v(logTag, "SimpleItemRecyclerViewAdapter2()");

        this.context = context;
        selectedRecord = newSelectedRecord;
        // bookId is part of every file and resource name. For
        // example, book 3 reads "book3count.json" and raw "book3count".
        bookModel.bookId = newSelectedBook;
        playing = newPlaying;

        // A missing or unparsable stored count file makes loadCountJson return false, and the
        // packaged raw resource is used instead.
        if (!loadCountJson())
            loadCountFromRaw(bookModel.bookId);
        // The raw list is loaded first as a base. When count metadata exists, loadListJson
        // overwrites pages only if the stored list parses, so a bad file leaves the raw list in
        // place.
        loadListFromRaw();
        if (bookModel.meta != null)
            loadListJson();

         preferences = context.getSharedPreferences("my_settings",
                Context.MODE_PRIVATE);

    }
    /**
     * Record to highlight, set by the constructor and then by each play click; onBindViewHolder
     * compares it with the bound position.
     */
    private int selectedRecord;

    /**
     * Returns true only if the stored text parses as a JSON object and has an integer "count"; any
     * exception gives false. If the text parses but lacks "count", meta is already set, yet false
     * still sends the caller to the raw resource.
     */
    public boolean loadCountJson() {

        FileStore jsonFileReader = new FileStore();
        String result = jsonFileReader.readFile(context, "book" + bookModel.bookId + "count.json");
        Log.v(logTag, "result json " + result);
        try {
            bookModel.meta = new JSONObject(result);
            Log.v(logTag, "BookModel Count Avalible: " + bookModel.meta.getInt("count"));
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    void loadCountFromRaw(int bookId) {
        if (stopped)
            return;

        // getIdentifier yields 0 when no raw resource has that name, so the check skips loading
        // and leaves meta as it was.
        int resourceId = context.getResources().getIdentifier("book" + bookId + "count", "raw", context.getPackageName());

        if(resourceId > 0){
            InputStream inputStream = context.getResources().openRawResource(resourceId);

            Writer writer = new StringWriter();
            // The stream is copied in 1024-char chunks decoded as UTF-8. A read error keeps
            // whatever text was copied so far, and the stream is closed either way.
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
                // A parse failure is logged and leaves meta unchanged, possibly null.
                bookModel.meta = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Errors from reading or parsing are swallowed, leaving the pages loaded from the raw
     * resource.
     */
    public void loadListJson() {

        FileStore jsonFileReader = new FileStore();
        String result = jsonFileReader.readFile(context, "book" + bookModel.bookId + "list.json");
        Log.v(logTag, "result json " + result);
        try {
            bookModel.pages = new JSONArray(result);
        } catch (Exception e) {
        }
    }


    /**
     * Reads the same way as loadCountFromRaw but fills pages, and it does not check stopped.
     */
    public void loadListFromRaw() {

        int resourceId = context.getResources().getIdentifier("book" + bookModel.bookId + "list", "raw", context.getPackageName());

        if(resourceId > 0){
            InputStream inputStream = context.getResources().openRawResource(resourceId);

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
                bookModel.pages = new JSONArray(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onBindViewHolder(final RecordViewHolder holder, final int position) {
        holder.titleView.setText(bookModel.getName(position));

        holder.playPauseButton.setTag(position);

        // A recycled row first loses the highlight of the record it showed before.
        if (holder.titleView == lastTitleView) {
            lastTitleView = null;
            lastCheckedButton = null;
            lastSeekBar = null;
            lastTotalView = null;
        }
        // Defaults for any row: normal title, checked button (paused look), hidden and disabled
        // bar, empty total. They keep a recycled row from showing another record's state.
        holder.titleView.setTypeface(null, Typeface.NORMAL);
        holder.playPauseButton.setChecked(true);
        holder.seekBar.setVisibility(View.INVISIBLE);
        holder.seekBar.setEnabled(false);
        holder.totalView.setText("");

        // Every bind of selectedRecord restores the highlight, also after scrolling back.
        if (position == selectedRecord){
            Log.v(logTag, "set choise !!!!!!!!!!!!!!!!!!!");
            // Checked stands for paused, so the selected row shows paused when playing is false.
            holder.playPauseButton.setChecked(!playing);
            holder.titleView.setTypeface(null, Typeface.BOLD);
            lastTitleView = holder.titleView;
            lastCheckedButton = holder.playPauseButton;
            lastSeekBar = holder.seekBar;
            lastTotalView = holder.totalView;
            // The bar is shown but stays disabled; updateProgress or a later play click enables it
            // once a total time is known.
            lastSeekBar.setVisibility(View.VISIBLE);

        }

        // A new listener is made on each bind and captures this holder and position, so a click
        // acts on the record the row currently shows.
        holder.playPauseButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                Log.v(logTag, "setOnClickListener()");

                ToggleButton tb = (ToggleButton) p1;
                Log.v(logTag, "setOnClickListener " +tb.isChecked());

                // A checked button means playback is paused
                if (tb.isChecked()){
                    Log.v(logTag, "set pause");
                    playing = false;

                    lastCheckedButton = null;

                    context.startService(new Intent(context, PlayService.class).putExtra("command", "pause"));
                    // Seeking is blocked while paused.
                    lastSeekBar.setEnabled(false);

                } else {
                    playing = true;
                    // The old highlight is removed before this row takes it; the null checks cover
                    // the case where no row is highlighted yet.
                    if (lastTitleView != null)
                        lastTitleView.setTypeface(null, Typeface.NORMAL);
                    if (lastSeekBar != null)
                        lastSeekBar.setVisibility(View.INVISIBLE);
                    // Example: after record 2, clicking record 5 clears row 2's total. Resuming
                    // record 2 after pausing it keeps its total, because selectedPosition is still
                    // 2.
                    if (selectedPosition != position && lastTotalView !=null){
                        lastTotalView.setText("");
                    }

                    holder.titleView.setTypeface(null, Typeface.BOLD);
                    if (lastCheckedButton!=null){
                        Log.v(logTag, "is checked old");
                        // Setting the previously playing row's button back to checked shows that
                        // row as paused.
                        lastCheckedButton.setChecked(true);
                    }
                    holder.playPauseButton.setChecked(false);
                    holder.seekBar.setVisibility(View.VISIBLE);

                    lastTitleView = holder.titleView;
                    lastSeekBar = holder.seekBar;
                    lastTotalView = holder.totalView;
                    selectedRecord = position;


                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("id_book", bookModel.bookId);
                    editor.apply();

                    // The book id goes as an Integer extra and the record position as a String
                    // extra, together with the "play" command.
                    context.startService(new Intent(context, PlayService.class)
                            .putExtra("idBook", Integer.valueOf(bookModel.bookId)).putExtra("idRecord", String.valueOf(position))
                            .putExtra("command", "play"));

                    // The label is non-empty only when the same record is resumed, so seeking is
                    // allowed at once. For a new record the bar stays disabled until
                    // updateProgress fills in the total.
                    if (!lastTotalView.getText().toString().equals("")) {
                        lastSeekBar.setEnabled(true);
                    }
                    lastCheckedButton = tb;

                }

                // Set on both pause and play, so the next play can tell whether the record
                // changed.
                selectedPosition = position;
            }
        });


    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Assign the layout view and create ViewHolder object.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_play, parent, false);
        return new RecordViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return  bookModel.getCount();
    }

    /**
     * Writes only to the highlighted row through the last* views. An empty total leaves the label
     * and the bar's enabled state unchanged, and a duration of 0 or less leaves the bar's range
     * and position unchanged. Example: totalDuration 300000 and currentProgress 1500 set max to
     * 300000 and put the thumb at 1500, unless the user is dragging.
     */
    public void updateProgress(String totalTime, int totalDuration, int currentProgress ){
        if (lastTotalView != null && !totalTime.equals("")) {
            lastTotalView.setText(totalTime);
            lastSeekBar.setEnabled(true);
        }

        if (lastSeekBar != null && totalDuration > 0) {
            lastSeekBar.setMax(totalDuration);
            if ( scrubbing == false)
                lastSeekBar.setProgress(currentProgress);
        }
    }

    /**
     * Only stops later count loads from raw resources; playback and views are untouched.
     */
    public void stop() {
        Log.v(logTag, "stop");

        stopped = true;

    }
}
