/*
 * Adds a book to a shopping cart and checks whether a book is already there.
 */
package com.norridex.ppm.book_ordering;

import com.norridex.ppm.book_ordering.model.BookDetails;

public interface CartShopCallback {
	public void addBookToShopCard(BookDetails bookDetails);
	public boolean isBookInShopCart(BookDetails bookDetails);
}
