package com.norridex.ppm.book_ordering.model;

import com.norridex.model.BookData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides information about list of books at certain the page.
 */
public class BookRequestData implements Serializable {

    /**
     * The last page where any books can present.
     */
    private int lastPage;
    /**
     * The current page.
     */
    private int currentPage;
    /**
     * The number of items on the page.
     */
    private int bookOnPage;
    /**
     * The number of items returned from server.
     */
    private int totalBooks;
    /**
     * The list of books at certain the page.
     */
    private List<BookData> bookDataList = new ArrayList<BookData>();

    /**
     * Gets the last page where any book can be present.
     *
     * @return the last page.
     */
    public int getLastPage() {
        return lastPage;
    }

    /**
     * Sets tha last page where any book can be present.
     *
     * @param lastPage the last page.
     */
    public void setLastPage(int lastPage) {
        // No range check; any value, including zero or negative, is stored as given.
        this.lastPage = lastPage;
    }

    /**
     * Gets the current page.
     *
     * @return the current page.
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Sets the current page.
     *
     * @param currentPage the current page.
     */
    public void setCurrentPage(int currentPage) {
        // Not checked against lastPage; keeping currentPage at or below lastPage is up to the
        // caller.
        this.currentPage = currentPage;
    }

    /**
     * Gets the number of items on the page.
     *
     * @return the number of items on the current page.
     */
    public int getBookOnPage() {
        return bookOnPage;
    }

    /**
     * Sets the number of items on the page.
     *
     * @param bookOnPage the number of items on the current page.
     */
    public void setBookOnPage(int bookOnPage) {
        this.bookOnPage = bookOnPage;
    }

    /**
     * Gets the number of items returned from server.
     *
     * @return the number of items.
     * @see #setTotalBooks(int)
     */
    public int getTotalBooks() {
        return totalBooks;
    }

    /**
     * Sets the number of items returned from server.
     *
     * @param totalBooks the number of the items.
     * @see #getTotalBooks()
     */
    public void setTotalBooks(int totalBooks) {
        // Stored independently of bookDataList; the two are not kept in step here.
        this.totalBooks = totalBooks;
    }

    /**
     * Gets the list of books.
     *
     * @return the list of books.
     */

    public List<BookData> getBookDataList() {
        // Returns the live list, never null; callers that add to it change this object.
        return bookDataList;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("BookRequestData");
        sb.append("{lastPage=").append(lastPage);
        sb.append(", currentPage=").append(currentPage);
        sb.append(", bookOnPage=").append(bookOnPage);
        sb.append(", totalBooks=").append(totalBooks);
        // The list prints through each BookData's own toString.
        sb.append(", bookDataList=").append(bookDataList);
        sb.append('}');
        return sb.toString();
    }

}
