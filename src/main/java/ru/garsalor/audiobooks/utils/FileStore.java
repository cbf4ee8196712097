/*
 * Reads and writes whole text files by name in the app's private internal storage. Failures are
 * logged and never thrown. readFile then returns "" and writeFile returns with nothing written.
 */
package ru.garsalor.audiobooks.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileStore {
    public FileStore() {
    }

    public String readFile(Context context, String fileName) {
        String ret = "";
        String TAG = "login activity";

        try {
            InputStream inputStream = context.openFileInput(fileName);

            if (inputStream != null) {
                // Decodes with the platform default charset, which is UTF-8 on Android.
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String receiveString = "";

                // readLine strips line terminators and the loop adds none back, so a file holding
                // "a", a newline and "b" comes back as "ab". JSON content is unaffected.
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Can not read file: " + e.toString());
        } catch (Exception e) {
            Log.e(TAG , "Exception: " + e.toString());
        }
        // "" comes back for a missing file, an unreadable file and an empty file alike, so callers
        // cannot tell these apart.
        return ret;
    }
    public void writeFile(String strData, Context context, String fileName){
        // MODE_PRIVATE replaces any existing contents instead of appending. try-with-resources
        // flushes and closes the writer, even when write throws.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            outputStreamWriter.write(strData);
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
}
