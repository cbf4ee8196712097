/*
 * Immutable holder for display text, link and sort order; the constructor ignores its id and image
 * arguments.
 */
package ru.garsalor.audiobooks.models;

public class Item {
    public final String text;
    public final String link;
    public final Integer order;


    public Item(String id, String content, String link, String image, Integer order) {
        this.text = content;
        this.link = link;
        this.order = order;
    }
}
