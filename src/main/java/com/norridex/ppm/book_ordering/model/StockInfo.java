/*
 * Parses the stock reply, whose stok element is required, and reduces it to availability: a count
 * of zero or below reads as unavailable.
 */
package com.norridex.ppm.book_ordering.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Stock of a book, read from the xml answer to {@code get_info=stock}.
 */
@Root(name = "xml", strict = false)
public class StockInfo {

    /**
     * The number of copies in stock.
     */
    @Element(name = "stok")
    private int stock;

    public boolean isAvailable() {
        return stock > 0;
    }

}
