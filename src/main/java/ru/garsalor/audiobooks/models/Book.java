/*
 * Immutable record of one book in the list: the constructor only copies its seven strings into
 * public final fields, in the order id, name, author, imageUrl, description, status, color.
 */
package ru.garsalor.audiobooks.models;

/**
 * One entry of the book list.
 */
public class Book {
    public final String id;
    public final String name;
    public final String author;
    public final String imageUrl;
    public final String description;
    public final String status;
    public final String color;

    public Book(String id, String name, String author, String imageUrl, String description,
                String status, String color) {
        this.id = id;
        this.name = name;
        this.author = author;
        this.imageUrl = imageUrl;
        this.description = description;
        this.status = status;
        this.color = color;
    }
}
