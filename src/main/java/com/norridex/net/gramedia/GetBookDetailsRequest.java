/*
 * Fetches a book's detail record: the base request sends "get_info"="detail" with the book's EAN
 * and maps the XML reply onto BookDetails.
 */
package com.norridex.net.gramedia;

import com.norridex.model.BookData;
import com.norridex.ppm.book_ordering.model.BookDetails;

public class GetBookDetailsRequest extends AbstractBookInfoRequest<BookDetails> {

    public GetBookDetailsRequest(BookData bookData) {
        super(bookData);
    }

    @Override
    protected Class<BookDetails> getBookInfoClass() {
        return BookDetails.class;
    }

    @Override
    protected String getGetInfoParam() {
        return "detail";
    }

}
