/*
 * Looks up the status of one transaction with a signed form POST and maps the XML reply onto
 * BOTransactionStatus. The constructor takes the current date once and signs it using only the
 * context. getParams sends that same date and signature under "secure[...]" keys, next to the
 * transaction ID under "data[get_transaction_status]". Unlike the password change, no user secret
 * is part of the signature. Any failure while reading or mapping the XML is logged and raised as a
 * generic IOException.
 */
package com.norridex.net.gramedia;

import android.content.Context;
import android.util.Log;

import com.norridex.model.BOTransactionStatus;
import com.norridex.net.AbstractHttpRequest;
import com.norridex.ppm.AppConstants;
import com.norridex.utils.SignatureTool;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class GetTransactionStatusRequest extends AbstractHttpRequest<BOTransactionStatus> {
    private static final String LOG_TAG = GetTransactionStatusRequest.class.getName();

    private Context context;
    private String transactionID;
    private String signature;
    private String currentDate;

    /**
     * Only the SignatureTool calls here can throw, so a NetworkException from the constructor
     * comes from reading the date or signing it.
     */
    public GetTransactionStatusRequest(Context context, String transactionID) throws NetworkException {
        super("http://api.example/ppmadmin/change/credit_card.php");

        this.context = context;
        // The date is taken before signing because the signature covers it; both must be sent
        // together, unchanged.
        this.currentDate = SignatureTool.getCurrentDate();
        this.signature = SignatureTool.generateSignature(context, currentDate);
        this.transactionID = transactionID;
    }

    @Override
    public RequestParams getRequestParams() {
        return new RequestParams() {

            @Override
            public String getContentType() {
                return "application/x-www-form-urlencoded;charset=UTF-8";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The client ID is read through the Context each time getParams runs, not stored
                // at construction.
                params.put("secure[clientid]", AppConstants.getClientID(context));
                params.put("secure[signature]", signature);
                params.put("secure[current_date]", currentDate);
                params.put("data[get_transaction_status]", transactionID);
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
        };
    }

    @Override
    public void decodeEntity(HttpEntity entity, long bytes) throws NetworkException, IOException {
        try {
            Serializer serializer = new Persister();

            // The whole content stream is mapped onto BOTransactionStatus; any exception, parse
            // error or not, becomes the same "Response error." message.
            setResult(serializer.read(BOTransactionStatus.class, entity.getContent()));
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            throw new IOException("Response error.");
        }
    }
}
