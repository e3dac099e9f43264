/*
 * Builds the GET query parameters for a PDF download. These are the book id, the client id, an
 * optional pay key, and a date with a signature derived from it. The date and signature are taken
 * once, at construction, so every getParams call on one object sends the same pair. The resume
 * offset is held apart and exposed through getBytes.
 */
package com.util.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.norridex.utils.SignatureTool;

import java.util.HashMap;
import java.util.Map;

/** Params of request for download requisition call. */
public class DownloadPdfRequestParams implements RequestParams {
    private static final String LOG_TAG = DownloadPdfRequestParams.class.getName();

    private int bookId;
    private String payKey;
    private String clientId;
    private String currentDate;
    private String signature;
    private long bytes;

    /**
     * Constructor.
     *
     * @param context - context used to generate the signature
     * @param bookId - book id
     * @param clientId - client id
     * @param payKey - pay key
     */
    public DownloadPdfRequestParams(Context context, int bookId, String clientId, String payKey) {
        this.bookId = bookId;
        this.clientId = clientId;
        this.payKey = payKey;

        currentDate = SignatureTool.getCurrentDate();
        try {
            // The signature is computed from the context and the date taken just before it.
            signature = SignatureTool.generateSignature(context, currentDate);
        } catch (NetworkException e) {
            // A signing failure is logged and not rethrown, so signature keeps its default null
            // and getParams puts that value under "signature".
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    public void setBytes(final long bytes) {
        this.bytes = bytes;
    }

    @Override
    public long getBytes() {
        return bytes;
    }

    @Override
    public String getContentType() {
        return "application/pdf";
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("bid", String.valueOf(bookId));
        params.put("cid", clientId);
        // The pay_key entry is left out entirely when the key is null or empty.
        if (!TextUtils.isEmpty(payKey)) {
            params.put("pay_key", payKey);
        }
        params.put("current_date", currentDate);
        params.put("signature", signature);
        return params;
    }

    @Override
    public HTTPMethod getMethod() {
        return HTTPMethod.GET;
    }

}
