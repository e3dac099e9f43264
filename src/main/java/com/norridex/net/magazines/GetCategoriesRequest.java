/*
 * Downloads the full category list with a GET that has no parameters, and Gson parses the JSON
 * array straight from the response stream into Category objects. The result is never null, because
 * an empty list stands in when Gson yields nothing.
 */
package com.norridex.net.magazines;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.norridex.model.Category;
import com.norridex.net.AbstractHttpRequest;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

public class GetCategoriesRequest extends AbstractHttpRequest<ArrayList<Category>> {

    private static final String URL = "http://api.store.example/ppmadmin/api/cat.php";

    public GetCategoriesRequest() {
        super(URL);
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
                return new HashMap<String, String>(0);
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
            // The anonymous TypeToken subclass keeps the ArrayList<Category> element type that
            // erasure would drop, so Gson builds Category objects instead of generic maps.
            Type listType = new TypeToken<ArrayList<Category>>(){}.getType();
            Gson gson = new Gson();

            ArrayList<Category> result = gson.fromJson(
                new JsonReader(new InputStreamReader(e.getContent())),
                listType
            );

            // Gson returns null for an empty body or a JSON null, and that becomes an empty list
            // here.
            if (result == null) result = new ArrayList<Category>();

            setResult(result);
        } catch (JsonSyntaxException ex) {
            // Malformed JSON is reported as a NetworkException that carries only the parser's
            // message.
            throw new NetworkException(ex.getMessage());
        }

    }
}
