/*
 * Receives the result of an image download: a decoded bitmap with its file name, or a failure.
 */
package ru.garsalor.audiobooks.utils;

import android.graphics.Bitmap;

public interface ImageCallback {
    void onImageLoaded(Bitmap image, String fileName);
    void onImageFailed();
}
