/*
 * Looks up one magazine by ID with a GET whose bookid parameter carries it, and takes the first
 * entry of the reply's booklist as the result. Gson parses the JSON reply into a MagazineList
 * straight from the response stream.
 */
package com.norridex.net.magazines;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.norridex.model.Magazine;
import com.norridex.model.MagazineList;
import com.norridex.net.AbstractHttpRequest;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

public class GetMagazineDetailsRequest extends AbstractHttpRequest<Magazine> {

    private static final String URL = "http://api.store.example/ppmadmin/api/book.php";

    private String magazineID;

    public GetMagazineDetailsRequest(String magazineID) {
        super(URL);
        this.magazineID = magazineID;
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

                params.put("bookid", magazineID);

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

            // A null parse, from an empty body or a JSON null, is an error here. The category and
            // magazine list requests instead fall back to empty.
            if (result == null) throw new NetworkException("Empty response");
            // With an empty booklist no result is set at all, so callers must allow for getting no
            // Magazine. With several entries only the first is used: a list of three yields the
            // entry at index 0.
            if (!result.getBooklist().isEmpty()) {
                setResult(result.getBooklist().get(0));
            }
        } catch (JsonSyntaxException ex) {
            throw new NetworkException(ex.getMessage());
        }
    }
}
