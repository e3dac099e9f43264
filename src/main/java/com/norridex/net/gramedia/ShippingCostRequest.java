/*
 * Asks the server for the shipping cost to a city for a given total weight, with a GET carrying
 * three parameters. The XML reply is read into a ShippingCost with Simple XML. The parameters come
 * from the inner ShippingCostParams, which reads the request's fields each time getParams is
 * called.
 */
package com.norridex.net.gramedia;

import android.util.Log;

import com.norridex.net.AbstractHttpRequest;
import com.norridex.ppm.book_ordering.model.ShippingCost;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ShippingCostRequest extends AbstractHttpRequest<ShippingCost> {

    private static final String LOG_TAG = ShippingCostRequest.class.getName();
    private String cityCode;
    /**
     * Sent through String.valueOf, so a null weight goes out as the text "null".
     */
    private Integer totalWeight;

    public ShippingCostRequest(String cityCode, Integer totalWeight) {
        super("http://ppm.bookshop.example/ppmadmin/change/credit_card.php");
        this.cityCode = cityCode;
        this.totalWeight = totalWeight;
    }

    @Override
    public RequestParams getRequestParams() {
        return new ShippingCostParams();
    }

    @Override
    public void decodeEntity(HttpEntity entity, long downloadedBytes) throws
            NetworkException, IOException {
        try {
            Serializer serializer = new Persister();
            // The entity stream goes straight to Persister without decodeString, so the reply body
            // is never logged; a reply that does not match the ShippingCost mapping throws here.
            setResult(serializer.read(ShippingCost.class, entity.getContent()));
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            // The cause is only logged; the thrown IOException carries a fixed message and no
            // cause.
            throw new IOException("Response error.");
        }
    }

    /**
     * A non-static inner class, so it reads cityCode and totalWeight from its enclosing request.
     */
    private class ShippingCostParams implements RequestParams {

        @Override
        public String getContentType() {
            return "text/plain";
        }

        @Override
        public Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("get_info", "shipcost");
            params.put("city_code", cityCode);
            params.put("total_weight", String.valueOf(totalWeight));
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
