/*
 * Loads category names from the server as a JSON array of strings and builds the list shown to the
 * user. Empty names are dropped and the rest are sorted with Category.Comparator. Two local
 * entries are then added around them, a NewestCategory first and an OtherCategory last, both named
 * from string resources. GetBooksRequest checks for those two subclasses to choose its filters, so
 * their type matters more than their display names.
 */
package com.norridex.net.gramedia;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.norridex.model.Category;
import com.norridex.net.AbstractHttpRequest;
import com.norridex.ppm.R;
import com.norridex.ppm.book_ordering.model.NewestCategory;
import com.norridex.ppm.book_ordering.model.OtherCategory;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;

public class GetCategoriesRequest extends AbstractHttpRequest<ArrayList<Category>> {
    private static final String LOG_TAG = GetCategoriesRequest.class.getName();
    /**
     * Used only to read the two resource strings inside decodeEntity.
     */
    private Context context;

    public GetCategoriesRequest(Context context) {
        super("http://api.example/ppmadmin/change/credit_card.php");

        this.context = context;
    }

    @Override
    public RequestParams getRequestParams() {
        return new GetCategoriesRequestParams();
    }

    @Override
    public void decodeEntity(HttpEntity entity, long bytes) throws NetworkException, IOException {
        ArrayList<Category> categories = new ArrayList<Category>();

        try {
            String decodedString = decodeString(entity);
            JSONArray rootJSON = new JSONArray(decodedString);
            for(int i = 0; i < rootJSON.length(); i++) {
                Category category = new Category();
                category.setName(rootJSON.getString(i));
                // Empty names are skipped, so a reply of ["x","","y"] keeps two server categories.
                if(!TextUtils.isEmpty(category.getName())) {
                    categories.add(category);
                }
            }
            // Sorting happens before the two local entries are added, so they keep their first and
            // last places whatever the comparator does.
            Collections.sort(categories, new Category.Comparator());
            // "newest" goes first, "other" goes last
            NewestCategory newestCategory = new NewestCategory();
            newestCategory.setName(context.getResources().getString(R.string.newest_category));
            // Inserting at index 0 shifts the sorted names right; for ["x","","y"] the final list
            // has four entries: newest, the two sorted names, then other.
            categories.add(0, newestCategory);
            OtherCategory otherCategory = new OtherCategory();
            otherCategory.setName(context.getResources().getString(R.string.other_category));
            categories.add(otherCategory);
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            // Any JSON error drops the partial list; the two local entries are not returned on
            // their own.
            throw new IOException(e.getMessage());
        }
        setResult(categories);
    }

    private class GetCategoriesRequestParams implements RequestParams {

        @Override
        public String getContentType() {
            return "text/plain";
        }

        @Override
        public Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>(1);
            params.put("get_info", "cats");
            return params;
        }

        @Override
        public HTTPMethod getMethod() {
            return HTTPMethod.GET;
        }

        @Override
        public long getBytes() {
            return 0;
        }

    }
}
