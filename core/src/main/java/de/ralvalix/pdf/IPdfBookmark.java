package de.ralvalix.pdf;

/**
 * A bookmark that the host hands in to importBookmarks.
 */
public interface IPdfBookmark {
}
