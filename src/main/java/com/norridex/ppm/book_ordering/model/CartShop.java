package com.norridex.ppm.book_ordering.model;

import com.norridex.model.BookData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The class provides data about user's cart.
 */
public class CartShop implements Serializable {

    /**
     * The delimiter of book identifiers in the joined string.
     */
    private static final String BOOK_DELIMITER = "@@";

    private static final String LOG_TAG = CartShop.class.getName();

    /**
     * The list of book in the shop cart.
     */
    private List<BookDetails> books = new ArrayList<BookDetails>();

    /**
     * Adds the book into cart.
     *
     * @param bookDetails the book to add.
     * @see #isBookInShopCart(com.norridex.ppm.book_ordering.model.BookDetails)
     */
    public void addToCart(BookDetails bookDetails) {
        // Duplicates are silently ignored, so the cart holds each book at most once as judged by
        // equals.
        if (isBookInShopCart(bookDetails)) {
            return;
        }
        books.add(bookDetails);
    }

    /**
     * Checks if the book is already added into shop cart.
     *
     * @param book the book data.
     * @return {@code true} if the book is already added to the shop cart; {@code false} otherwise.
     * @see #addToCart(com.norridex.ppm.book_ordering.model.BookDetails)
     */
    public boolean isBookInShopCart(BookDetails book) {
        // Uses BookDetails.equals; without an override this compares object identity.
        return books.contains(book);
    }

    /**
     * Gets total price of books in shop's cart.
     *
     * @return the total price.
     *
     */
    public int getTotalPrice() {
        // Summed as an int; a total above Integer.MAX_VALUE wraps to a negative value. An empty
        // cart gives 0.
        int price = 0;
        for (BookDetails book : books) {
            price += book.getPriceInt();
        }
        return price;
    }

    /**
     * Gets number of books in shop's cart.
     *
     * @return the number of books in shop's cart.
     */
    public int getCount() {
        return books.size();
    }

    /**
     * Joins all the EANs of the books into one string separated by delimiter {@code
     * BOOK_DELIMITER}.
     *
     * @return the joined string.
     *
     */
    public String getDecodedBookIDs() {
        // Cart order is kept: EANs "111", "222" and "333" give "111@@222@@333". An empty cart
        // gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < books.size(); ++i) {
            if (i != 0) {
                sb.append(BOOK_DELIMITER);
            }
            sb.append(books.get(i).getEan());
        }
        return sb.toString();
    }

    /**
     * Gets the list of books where the chart shop can be restored.
     *
     * @param decodedBookIDs the string of book identifiers.
     * @return the list of books where the chart shop can be restored.
     * @see #getDecodedBookIDs()
     */
    public List<BookData> getRestoredBooks(String decodedBookIDs) {
        // This local list shadows the field, so the cart itself is not changed.
        List<BookData> books = new ArrayList<BookData>();
        // "@@" has no regex metacharacters, so it splits literally. An empty input yields one
        // element, an empty string, and so one BookData with an empty EAN.
        String[] ids = decodedBookIDs.split(BOOK_DELIMITER);
        for (String id : ids) {
            BookData book = new BookData();
            book.setEan(id);
            books.add(book);
        }
        return books;
    }


    public List<BookDetails> getBooks() {
        // Returns the live list; adding through it skips the duplicate check in addToCart.
        return books;
    }

    public int getTotalWeight() {
        // Same int summing as getTotalPrice; an empty cart weighs 0.
        int weight = 0;
        for (BookDetails book : books) {
            weight += book.getWeightInt();
        }
        return weight;
    }

}
