/*
 * Fetches stock information for one book: the base request sends "get_info"="stock" with the
 * book's EAN and maps the XML reply onto StockInfo.
 */
package com.norridex.net.gramedia;

import com.norridex.model.BookData;
import com.norridex.ppm.book_ordering.model.StockInfo;

public class GetStockInfoRequest extends AbstractBookInfoRequest<StockInfo> {

    public GetStockInfoRequest(BookData bookData) {
        super(bookData);
    }

    @Override
    protected Class<StockInfo> getBookInfoClass() {
        return StockInfo.class;
    }

    @Override
    protected String getGetInfoParam() {
        return "stock";
    }

}
