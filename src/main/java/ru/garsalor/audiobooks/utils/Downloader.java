/*
 * Fetches a URL's whole body into memory as UTF-8 text and pairs it with a success flag. An
 * IOException is logged and turned into an unsuccessful result with an empty body, so callers
 * check success rather than catching.
 */
package ru.garsalor.audiobooks.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Plain GET of a URL as UTF-8 text; a failed request is reported, never thrown.
 */
public class Downloader {

    public static class DownloadResult {
        public final boolean success;
        public final String body;

        DownloadResult(boolean success, String body) {
            this.success = success;
            this.body = body;
        }
    }

    public static DownloadResult download(String url) {
        try (InputStream inputStream = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads in 4096-byte chunks until end of stream; n is the count actually read, so a
            // short final chunk is copied exactly.
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new DownloadResult(true, out.toString("UTF-8"));
        } catch (IOException e) {
            Log.v("Downloader", "Download failed " + url + ": " + e);
            return new DownloadResult(false, "");
        }
    }
}
