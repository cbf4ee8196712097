/*
 * Loads a JSON array of book records from an app-private file once, at construction, and answers
 * lookups of one field by numeric book id. Each named getter goes through getValue. getValue first
 * requires a parsed array, then calls hasMatch to find a record whose "id" text equals the id and
 * that has the requested key, and then calls findValue to return that field. A missing file, a
 * parse failure or no match all give an empty string rather than an exception.
 */
package ru.garsalor.audiobooks.models;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.garsalor.audiobooks.FileNames;
import ru.garsalor.audiobooks.utils.FileStore;

public class BookCatalog {
    /**
     * Stays null when loading or parsing fails, which getValue checks before any scan.
     */
    public JSONArray books;
    Context context;

    public BookCatalog (Context context) {
        this.context = context;
        loadBooks();
    }

    public String getAudioLink(int id) {
        return getValue(id, "audioLink");
    }
    public String getAuthor(int id) {
        return getValue(id,"author");
    }
    public String getBookLink(int id) {
        return getValue(id,"bookLink");
    }
    public String getName(int id) {
        return getValue(id,"name");
    }
    public String getTextLink(int id) {
        return getValue(id, "textLink");
    }

    /**
     * A hit scans the array twice, once in hasMatch and once in findValue, both with the same
     * test. Ids are compared as text: id 7 matches a record whose "id" reads "7" but not one
     * reading "07".
     */
    public String getValue(int id, String valueName) {
        if (books != null){
            if (hasMatch(id, valueName)){
                return findValue(id, valueName);
            }
        }
        return "";
    }

    boolean hasMatch(int id, String valueName) {
        try {
            for (int i=0; i < books.length(); i++) {
                JSONObject obj = books.getJSONObject(i);
                if (obj.has("id")) {
                    String s = obj.getString("id");
                    if (s.equals("" + id) && obj.has(valueName)){
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String findValue(int id, String valueName) {
        try {
            for (int i=0; i < books.length(); i++) {
                JSONObject obj = books.getJSONObject(i);
                if (obj.has("id")) {
                    String s = obj.getString("id");
                    if (s.equals("" + id) && obj.has(valueName)){
                        return obj.getString(valueName);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * When the file is absent, readFile returns "". new JSONArray("") then throws, so books stays
     * null and every getter returns "".
     */
    void loadBooks() {
        String content = new FileStore().readFile(context, FileNames.listBooksFileName);
        try {
            books = new JSONArray(content);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
