/*
 * Shared base for requests that fetch one kind of information about a single book, identified by
 * its EAN, and map the XML reply onto a typed object. Subclasses choose the target class and the
 * value of the "get_info" parameter. The inner params class reads both values, plus the EAN from
 * the stored BookData, each time getParams runs. Any failure while parsing is logged and rethrown
 * as a generic IOException, so callers never see the Simple XML exception type.
 */
package com.norridex.net.gramedia;

import android.util.Log;

import com.norridex.model.BookData;
import com.norridex.net.AbstractHttpRequest;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public abstract class AbstractBookInfoRequest<T> extends AbstractHttpRequest<T> {
    private static final String LOG_TAG = AbstractBookInfoRequest.class.getName();

    private BookData bookData;

    public AbstractBookInfoRequest(BookData bookData) {
        super("http://api.example/ppmadmin/change/credit_card.php");

        this.bookData = bookData;
    }

    @Override
    public RequestParams getRequestParams() {
        return new GetBookInfoRequestParams();
    }

    @Override
    public void decodeEntity(HttpEntity entity, long bytes) throws NetworkException, IOException {
        try {
            Serializer serializer = new Persister();

            // Persister.read maps the whole response stream onto the subclass's class; if the XML
            // does not fit that class, the read throws and ends in the catch below.
            setResult(serializer.read(getBookInfoClass(), entity.getContent()));
        } catch(Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            // Every Exception is caught here, so a parse error and a failure to open the content
            // stream both become the same "Response error." message.
            throw new IOException("Response error.");
        }
    }

    protected abstract Class<T> getBookInfoClass();
    protected abstract String getGetInfoParam();

    private class GetBookInfoRequestParams implements RequestParams {

        @Override
        public String getContentType() {
            return "text/plain";
        }

        @Override
        public Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>(2);
            params.put("get_info", getGetInfoParam());
            // The EAN is read when the params are built, so changes to the BookData after
            // construction are still sent.
            params.put("kode_ean", bookData.getEan());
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
