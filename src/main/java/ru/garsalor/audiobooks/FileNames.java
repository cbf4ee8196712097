/*
 * Names of the JSON files the app caches; BookDetailFragment reads the book list.
 */
package ru.garsalor.audiobooks;

public class FileNames {
    public static String versionFileName = "version.json";
    public static String listBooksFileName = "list_books.json";
    public static String donationsFileName = "donations.json";
}
