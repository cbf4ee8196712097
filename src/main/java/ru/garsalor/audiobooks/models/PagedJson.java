/*
 * Holds one paged JSON result: a pages array of objects carrying "name" and "url", an optional
 * meta object and a book id. Callers assign these public fields directly, since the constructor
 * sets nothing. Every accessor returns "" or 0 instead of throwing. Count and total come from
 * meta's "count" and "total" when present and otherwise fall back to the number of pages.
 */
package ru.garsalor.audiobooks.models;

import org.json.JSONArray;
import org.json.JSONObject;

public class PagedJson {
    public JSONArray pages;
    public JSONObject meta;
    public int bookId;
    public PagedJson() {
    }

    /**
     * A null pages array or an out-of-range pageNo throws inside the try, and the catch turns it
     * into "".
     */
    public String getName(int pageNo) {
        try {
            return pages.getJSONObject(pageNo).getString("name");
        }
        catch (Exception e) {
            return "";
        }
    }
    public String getUrl(int pageNo) {
        try {
            if (pages != null) {
                return pages.getJSONObject(pageNo).getString("url");
            }
        }
        catch (Exception e) {
            return "";
        }
        return "";
    }
    public int getCount(){
        if (meta != null){
            try {
                return meta.getInt("count");
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        if (pages != null){
            try {
                return pages.length();
            }
            catch (Exception e){
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }
    /**
     * A meta without "total" falls through to the page count. With meta {"count":5} and 3 pages,
     * getCount gives 5 and getTotal gives 3.
     */
    public int getTotal() {
        if (meta != null) {
            try {
                return meta.getInt("total");
            }
            catch (Exception e){}
        }
        if (pages != null){
            try {
                return pages.length();
            }
            catch (Exception e){
                return 0;
            }
        }
        return 0;
    }
}
