/*
 * Submits a voucher order form: the fields of a VoucherParams are sent as a URL-encoded POST, and
 * the server's whole reply body is kept unparsed as the String result. decodeEntity makes no
 * success check, so callers must read and interpret that text themselves.
 */
package com.norridex.net;

import android.content.Context;
import android.text.TextUtils;

import com.norridex.ppm.store.voucher.VoucherParams;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

public class PostProductsRequest extends AbstractHttpRequest<String> {
    private RequestParams requestParams;
    private VoucherParams voucherParams;

    public PostProductsRequest(Context c, VoucherParams voucherParams) throws NetworkException {
        super("http://store-api.example/indobooks/post.php");
        // The params object is created before voucherParams is assigned. This works because
        // getParams reads the outer field when it is called, not at construction.
        requestParams = new PostProductsParams();
        this.voucherParams = voucherParams;
    }

    @Override
    public RequestParams getRequestParams() {
        return requestParams;
    }

    @Override
    public void decodeEntity(HttpEntity entity, long bytes) throws NetworkException, IOException {
        setResult(decodeString(entity));
    }

    private class PostProductsParams implements RequestParams {

        private PostProductsParams() throws NetworkException {
        }

        @Override
        public String getContentType() {
            return "application/x-www-form-urlencoded";
        }

        @Override
        public Map<String, String> getParams() {
            Map<String, String> map = new HashMap<>();
            // With no VoucherParams the request is sent with an empty form rather than failing.
            if (voucherParams != null) {
                // Each field is added only when non-empty, so a null or empty value is left out of
                // the form entirely instead of being sent blank, and the server sees a missing
                // key. Key names are sent exactly as written here, with differing case such as
                // nama versus TipeVoucher.
                if (!TextUtils.isEmpty(voucherParams.getNama())) {
                    map.put("nama", voucherParams.getNama());
                }
                if (!TextUtils.isEmpty(voucherParams.getEmail())) {
                    map.put("email", voucherParams.getEmail());
                }
                if (!TextUtils.isEmpty(voucherParams.getNomor3())) {
                    map.put("nomor3", voucherParams.getNomor3());
                }
                if (!TextUtils.isEmpty(voucherParams.getTipeVoucher())) {
                    map.put("TipeVoucher", voucherParams.getTipeVoucher());
                }
                if (!TextUtils.isEmpty(voucherParams.getJenisPembayaran())) {
                    map.put("JenisPembayaran", voucherParams.getJenisPembayaran());
                }
                if (!TextUtils.isEmpty(voucherParams.getAlamat())) {
                    map.put("alamat", voucherParams.getAlamat());
                }
                if (!TextUtils.isEmpty(voucherParams.getAgree())) {
                    map.put("agree", voucherParams.getAgree());
                }

                // amount follows the same omit-if-empty rule as the fields above.
                if (!TextUtils.isEmpty(voucherParams.getAmount())) {
                    map.put("amount", voucherParams.getAmount());
                }
            }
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
