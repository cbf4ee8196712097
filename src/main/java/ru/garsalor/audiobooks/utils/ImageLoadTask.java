/*
 * Downloads an image from the first URL argument and decodes it on a background thread. It then
 * reports to the callback from onPostExecute on the main thread. The file name worked out during
 * the download is kept in a field so it can be passed along with the bitmap.
 */
package ru.garsalor.audiobooks.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    private String fileName;
    private final ImageCallback callback;

    public ImageLoadTask(ImageCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // Keeps the text after the last '/': "a/b/cover.png" gives "cover.png". Any query
            // string stays part of the name.
            fileName = urls[0].substring(urls[0].lastIndexOf('/') + 1);
            URL url = new URL(urls[0]);
            try (InputStream in = url.openStream()) {
                // decodeStream returns null for data that is not an image. onPostExecute reports
                // that as a failure, just like an IOException.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            Log.d("LoadImageTask", urls[0]);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            callback.onImageLoaded(bitmap, fileName);
        } else {
            callback.onImageFailed();
        }
    }
}
