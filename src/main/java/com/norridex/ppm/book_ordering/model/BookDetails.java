/*
 * Maps the book detail xml onto fields added to BookData. With strict=false, unknown elements are
 * ignored, and since every element is optional, a missing one leaves its field null. All values
 * stay strings; only the weight has a numeric accessor.
 */
package com.norridex.ppm.book_ordering.model;

import com.norridex.model.BookData;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Full information about a book, read from the xml answer to {@code get_info=detail}.
 */
@Root(name = "xml", strict = false)
public class BookDetails extends BookData {

    /**
     * A fixed value keeps serialized copies, such as those inside an OrderData, readable while the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    @Element(name = "penerbit", required = false)
    private String publisher;

    @Element(name = "tanggal_terbit", required = false)
    private String comeOutDate;

    @Element(name = "halaman", required = false)
    private String pageCount;

    /**
     * The weight in grams.
     */
    @Element(name = "berat", required = false)
    private String weight;

    @Element(name = "lebar", required = false)
    private String bookWidth;

    @Element(name = "tinggi", required = false)
    private String bookHeight;

    @Element(name = "bahasa", required = false)
    private String language;

    /**
     * HTML text, may be absent.
     */
    @Element(name = "deskripsi", required = false)
    private String description;

    @Element(name = "artikel", required = false)
    private String article;

    @Element(name = "pajak", required = false)
    private String tax;

    public String getPublisher() {
        return publisher;
    }

    public String getComeOutDate() {
        return comeOutDate;
    }

    public String getPageCount() {
        return pageCount;
    }

    public String getWeight() {
        return weight;
    }

    /**
     * Gets the weight in grams.
     *
     * @return the weight; {@code 0} if it is not set.
     */
    public int getWeightInt() {
        // Trims before parsing, so " 350 " gives 350, and null or blank gives 0. Any non-integer
        // text, such as "350g", makes Integer.valueOf throw NumberFormatException.
        int result = 0;
        if (weight != null && weight.trim().length() > 0) {
            result = Integer.valueOf(weight.trim());
        }
        return result;
    }

    public String getBookWidth() {
        return bookWidth;
    }

    public String getBookHeight() {
        return bookHeight;
    }

    public String getLanguage() {
        return language;
    }

    public String getDescription() {
        return description;
    }

    public String getArticle() {
        return article;
    }

    public String getTax() {
        return tax;
    }

}
