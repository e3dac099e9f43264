/*
 * Fetches one page of the book list, filtered either by a category or by search text, and turns
 * the JSON reply into a BookRequestData with paging counters and the list of books. Each public
 * constructor sets exactly one of the two filters. setPage may be chained before sending, and
 * getParams reads all three fields when the params are built. The category's subclass decides the
 * filter sent. Any JSON error stops the whole parse with an IOException, so a partially filled
 * result is never set.
 */
package com.norridex.net.gramedia;

import android.util.Log;

import com.norridex.model.BookData;
import com.norridex.model.Category;
import com.norridex.net.AbstractHttpRequest;
import com.norridex.ppm.book_ordering.model.BookRequestData;
import com.norridex.ppm.book_ordering.model.NewestCategory;
import com.norridex.ppm.book_ordering.model.OtherCategory;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBooksRequest extends AbstractHttpRequest<BookRequestData> {
    private static final String LOG_TAG = GetBooksRequest.class.getName();
    /**
     * The three keys below expand to "filters[kategori]", "filters[search_text]" and
     * "filters[last_additions]".
     */
    private static final String FILTER_NAME = "filters[%s]";
    private static final String FILTER_CATEGORY = String.format(FILTER_NAME, "kategori");
    private static final String FILTER_SEARCH = String.format(FILTER_NAME, "search_text");
    private static final String FILTER_LAST_ADDITION = String.format(FILTER_NAME, "last_additions");

    private Category category;
    private String searchText;
    /**
     * While null, no "page" parameter is sent at all.
     */
    private Integer page;

    public GetBooksRequest(Category category) {
        this(category, null);
    }

    public GetBooksRequest(String searchText) {
        this(null, searchText);
    }

    /**
     * Private, so callers choose one filter through the public constructors; a filter is absent
     * only when null is passed in.
     */
    private GetBooksRequest(@Nullable Category category, @Nullable String searchText) {
        super("http://api.example/ppmadmin/change/credit_card.php");

        this.category = category;
        this.searchText = searchText;
    }

    /**
     * Returns this so it can be chained, as in new GetBooksRequest(category).setPage(2).
     */
    public GetBooksRequest setPage(Integer page) {
        this.page = page;
        return this;
    }

    @Override
    public RequestParams getRequestParams() {
        return new GetBooksRequestParams();
    }

    @Override
    public void decodeEntity(HttpEntity entity, long bytes) throws NetworkException, IOException {
        BookRequestData bookRequestData = new BookRequestData();
        try {
            String decodedString = decodeString(entity);
            JSONObject rootJSON = new JSONObject(decodedString);

            // A missing "paging" object or any missing counter makes getJSONObject or getInt
            // throw, which ends the parse with an IOException below.
            JSONObject pagingJSON = rootJSON.getJSONObject("paging");
            if(pagingJSON != null) {
                bookRequestData.setLastPage(pagingJSON.getInt("last_page"));
                bookRequestData.setBookOnPage(pagingJSON.getInt("books_on_page"));
                bookRequestData.setCurrentPage(pagingJSON.getInt("current_page"));
                bookRequestData.setTotalBooks(pagingJSON.getInt("all_books"));
            }

            // "books" is optional: without it the result keeps an empty list but still carries the
            // paging data.
            if(rootJSON.has("books")) {
                JSONArray booksJSON = rootJSON.getJSONArray("books");
                if(booksJSON != null) {
                    for(int i = 0; i < booksJSON.length(); i++) {
                        JSONObject bookJSON = booksJSON.getJSONObject(i);
                        BookData bookData = new BookData();
                        // Each field is read with getString, so one book that lacks any of these
                        // six keys fails the whole response, not just that book.
                        bookData.setEan(bookJSON.getString("kode_ean"));
                        bookData.setCategoryName(bookJSON.getString("kategori"));
                        bookData.setPrice(bookJSON.getString("harga"));
                        bookData.setCover(bookJSON.getString("cover"));
                        bookData.setTitle(bookJSON.getString("judul_judul"));
                        bookData.setAuthor(bookJSON.getString("pengarang"));
                        // Books are appended in the server's order to the list that
                        // BookRequestData already holds.
                        bookRequestData.getBookDataList().add(bookData);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
        setResult(bookRequestData);
    }

    private class GetBooksRequestParams implements RequestParams {

        @Override
        public String getContentType() {
            // UTF-8 is declared because search text and category names may contain characters
            // outside ASCII.
            return "application/x-www-form-urlencoded;charset=UTF-8";
        }

        @Override
        public Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>(1);
            String categoryName = null;
            boolean isLastAdditionFilter = false;
            // Mapping: null sends no category filter, NewestCategory sets only the last-additions
            // flag, OtherCategory sends an empty category name, and any other category sends its
            // name.
            if (category != null) {
                if (category instanceof NewestCategory) {
                    isLastAdditionFilter = true;
                } else if (category instanceof OtherCategory) {
                    // an empty category filter selects books without a category
                    categoryName = "";
                } else {
                    categoryName = category.getName();
                }
            }

            // "get_info" is always "books"; the other keys are added only when set. For example, a
            // search for "java" with page 2 sends get_info=books, page=2 and
            // filters[search_text]=java.
            params.put("get_info", "books");
            if(categoryName != null) {
                params.put(FILTER_CATEGORY, categoryName);

            }
            if (page != null) {
                params.put("page", page.toString());
            }

            // The newest category is sent only as this flag; categoryName stays null for it, so no
            // category filter is added.
            if(isLastAdditionFilter) {
                params.put(FILTER_LAST_ADDITION, "true");
            }
            if(searchText != null) {
                params.put(FILTER_SEARCH, searchText);
            }
            return params;
        }

        @Override
        public HTTPMethod getMethod() {
            return HTTPMethod.POST;
        }

        @Override
        public long getBytes() {
            return 0;
        }

    }
}
