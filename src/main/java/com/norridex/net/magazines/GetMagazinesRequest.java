/*
 * Fetches a list of magazines with a GET, either by category or by a search on title, author and
 * publisher, and always adds the client ID. Gson parses the JSON reply into the list. Both short
 * constructors pass their arguments on to the five-argument one, and getParams later sends only
 * the search fields that are not empty.
 */
package com.norridex.net.magazines;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.norridex.model.Magazine;
import com.norridex.model.MagazineList;
import com.norridex.net.AbstractHttpRequest;
import com.norridex.ppm.AppConstants;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;

public class GetMagazinesRequest extends AbstractHttpRequest<List<Magazine>> {

    private static final String URL = "http://api.store.example/ppmadmin/api/book_new.php";
    public static final String CAT_ID_LATEST = "9999";
    private String categoryID;
    private String title;
    private String author;
    private String publisher;

    private String clientID;

    public GetMagazinesRequest(Context context, String categoryID) {
        this(context, categoryID, null, null, null);
    }

    /**
     * The search constructor fixes the category to "-1" instead of leaving it empty, so the cat
     * parameter is still sent with every search.
     */
    public GetMagazinesRequest(Context context,String title, String author, String publisher) {
        this(context,"-1", title, author, publisher);
    }

    public GetMagazinesRequest(Context context, String categoryID, String title, String author, String publisher) {
        super(URL);
        this.categoryID = categoryID;
        this.title = title;
        this.author = author;
        this.publisher = publisher;

        // The client ID is read once here and stays fixed for the life of this request object.
        clientID = AppConstants.getClientID(context);
    }

    @Override
    public RequestParams getRequestParams() {
        return new RequestParams() {
            @Override
            public String getContentType() {
                return "text/plain";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>(1);

                // TextUtils.isEmpty skips both null and empty strings. For example, the category
                // constructor with "5" sends only cat=5 and clientid, while a search for title "x"
                // sends cat=-1, title=x and clientid.
                if (!TextUtils.isEmpty(categoryID)) params.put("cat", categoryID);
                if (!TextUtils.isEmpty(title)) params.put("title", title);
                if (!TextUtils.isEmpty(author)) params.put("author", author);
                if (!TextUtils.isEmpty(publisher)) params.put("publisher", publisher);
                params.put("clientid", clientID);

                return params;
            }

            @Override
            public HTTPMethod getMethod() {
                return HTTPMethod.GET;
            }

            @Override
            public long getBytes() {
                return 0L;
            }
        };
    }

    @Override
    public void decodeEntity(HttpEntity e, long bytes) throws NetworkException, IOException {
        try {
            Gson gson = new Gson();

            MagazineList result = gson.fromJson(new JsonReader(new InputStreamReader(e.getContent())), MagazineList.class);

            // A null parse, from an empty body or a JSON null, is replaced by a new MagazineList,
            // so the result is whatever its getBooklist returns.
            if (result == null) result = new MagazineList();
            setResult(result.getBooklist());
        } catch (JsonSyntaxException ex) {
            throw new NetworkException(ex.getMessage());
        }
    }
}
