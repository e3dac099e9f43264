/*
 * Builds a signed form POST that changes the account password and gives back the new password as
 * the result when the server accepts it. The constructor takes the current date once and signs it
 * together with the old password. The old password itself is never put into the form; only the
 * signature derived from it is sent. decodeEntity accepts only a body that reads "success" in any
 * letter case and otherwise throws with the server's text.
 */
package com.norridex.net.auth;

import android.content.Context;
import android.text.TextUtils;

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

public class ChangePasswordRequest extends AbstractHttpRequest<String> {
    private Context mContext;
    private String mCurrentDate;
    private String mSignature;
    private String mNewPassword;

    /**
     * The constructor only calls SignatureTool besides storing fields, so a NetworkException
     * thrown here can only come from reading the date or building the signature.
     */
    public ChangePasswordRequest(Context context, String oldPassword, String newPassword) throws NetworkException {
        super("https://api.example/ppmadmin/api/chgpwd.php");

        mContext = context;
        mNewPassword = newPassword;
        // The date is stored rather than recomputed in getParams because the signature on the next
        // line covers this exact value; a date taken at send time would no longer match it.
        mCurrentDate = SignatureTool.getCurrentDate();
        mSignature = SignatureTool.generateSignature(context, mCurrentDate, oldPassword);
    }

    @Override
    public RequestParams getRequestParams() {
        return new RequestParams() {

            @Override
            public String getContentType() {
                return "application/x-www-form-urlencoded";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The client ID is looked up through the held Context each time getParams runs,
                // not at construction.
                params.put("cid", AppConstants.getClientID(mContext));
                params.put("current_date", mCurrentDate);
                params.put("new_password", mNewPassword);
                params.put("signature", mSignature);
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
        String response = decodeString(entity);

        // Letter case is ignored, so "SUCCESS" or "Success" pass, while "success\n" or any other
        // text throws with that text as the message; an empty or null body also throws.
        if(TextUtils.isEmpty(response) || !"success".equals(response.toLowerCase())) {
            throw new NetworkException(response);
        } else {
            // The caller receives the new password as the result.
            setResult(mNewPassword);
        }
    }

}
