/*
 * Collects Book objects in insertion order in a public, mutable list.
 */
package ru.garsalor.audiobooks.models;

import java.util.ArrayList;
import java.util.List;

public class ItemList {
    public final List<Book> items = new ArrayList<>();

    public ItemList() {
    }

    public void add(Book item) {
        items.add(item);
    }

}
