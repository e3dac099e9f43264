/*
 * Redeems a voucher code at a caller-supplied address: the client id and code are POSTed as form
 * fields, and the raw reply text becomes the String result with no check of success or failure.
 */
package com.norridex.net;

import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public class VoucherHttpRequest extends AbstractHttpRequest<String> {
    private String clientId;
    private String voucherCode;

    public VoucherHttpRequest(@NotNull String url, @NotNull String clientId, @NotNull String voucherCode) {
        // An invalid address makes the superclass constructor throw IllegalArgumentException.
        super(url);
        this.clientId = clientId;
        this.voucherCode = voucherCode;
    }

    @Override
    public void decodeEntity(HttpEntity e, long bytes) throws NetworkException, IOException {
        setResult(decodeString(e));
    }

    @Override
    public RequestParams getRequestParams() {
        // A new params object per call reads the current clientId and voucherCode fields, which
        // are never changed after construction.
        return new VoucherRequestParams();
    }

    private class VoucherRequestParams implements RequestParams {
        @Override
        public String getContentType() {
            return "application/x-www-form-urlencoded";
        }

        @Override
        public Map<String, String> getParams() {
            Map<String, String> map = new HashMap<>();
            map.put("cid", clientId);
            map.put("vcode", voucherCode);
            return map;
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
