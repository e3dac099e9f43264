/*
 * Telkomsel payment runs in a full-screen web page. When the activity is created, the dialog shows
 * a loader and starts push registration. On success, it asks the server for a redirect URL built
 * from the price and an SMS-style message, then loads that URL in the WebView. Past 65 percent
 * progress, the loader is hidden and the fragment posts itself to a Handler, so run dismisses it
 * after Constants.T_SEL_INFO_DURATION. Failures hide the loader or dismiss the dialog.
 */
package com.norridex.utils.payment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.norridex.model.Magazine;
import com.norridex.model.TSelRedirect;
import com.norridex.net.TaskLoader;
import com.norridex.net.magazines.TSelGetRedirectRequest;
import com.norridex.net.magazines.TSelPushRegRequest;
import com.norridex.ppm.AppConstants;
import com.norridex.ppm.Constants;
import com.norridex.ppm.R;
import com.norridex.ppm.util.NetworkTools;
import com.util.download.HTTPRequest;
import com.util.download.NetworkException;

public class TSelDialog extends AbstractPaymentDialog implements Runnable {

    private static final String LOG_TAG = TSelDialog.class.getName();

    public static TSelDialog getInstance(Magazine magazine) {
        return createInstance(new TSelDialog(), magazine);
    }

    private View mLoader;
    private WebView mWebView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // requestFeature must come before setContentView, so the title is removed first; the
        // window is then stretched to fill the screen.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(getActivity(), R.layout.layout_with_webview, null);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        final Handler handler = new Handler();
        mLoader = view.findViewById(R.id.loading_layout);
        mWebView = (WebView) view.findViewById(R.id.content_view);
        // A plain WebViewClient keeps redirects and link clicks inside this WebView instead of
        // handing them to a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                boolean done = newProgress > 65;
                mLoader.setVisibility(done ? View.GONE : View.VISIBLE);
                if (done) {
                    handler.postDelayed(TSelDialog.this, Constants.T_SEL_INFO_DURATION);
                }
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLoader.setVisibility(View.VISIBLE);
        makePushRegistration();
    }

    @Override
    protected void onPushRegistrationFailed(Context context) {
        // Registration results arrive asynchronously, so views are touched only while the fragment
        // is still added.
        if (isAdded()) {
            mLoader.setVisibility(View.GONE);
        }
        super.onPushRegistrationFailed(context);
    }

    @Override
    protected void onPushRegistrationOK(final Context context) {
        new TaskLoader<TSelRedirect>(context) {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected HTTPRequest<TSelRedirect> getRequest() throws NetworkException {
                return new TSelGetRedirectRequest(getMagazine().getOriginalPrice(), getSMSMessage(context));
            }

            @Override
            protected void onResult(TSelRedirect data) {
                Log.d(LOG_TAG, "[onResult]: " + data);
                if (isAdded()) {
                    // With no usable URL, the loader is hidden and the dialog stays open.
                    if (data == null || TextUtils.isEmpty(data.getRedirectURL())) {
                        mLoader.setVisibility(View.GONE);
                    } else {
                        mWebView.loadUrl(data.getRedirectURL());
                    }
                }
            }

            @Override
            protected void onException(NetworkException networkException) {
                Log.e(LOG_TAG, networkException.getMessage(), networkException);
                Toast.makeText(context, networkException.getMessage(), Toast.LENGTH_LONG).show();
                dismiss();
            }

        }.execute();
    }

    private String getSMSMessage(Context context) {
        return getSMSMessage(context, getMagazine());
    }

    /**
     * Builds the operator-specific message: "IB" for XL, "INDOBOOKS" otherwise, directly followed
     * by the price in thousands rounded up, then client ID, book ID, raw price and "ppm". Example:
     * price "12500" on a non-XL network gives "INDOBOOKS13 <client> <bid> 12500 ppm"; a
     * non-numeric price just drops the number.
     */
    public static String getSMSMessage(Context context, Magazine magazine) {
        StringBuilder smsMessage = new StringBuilder("");
        if (NetworkTools.isXLOperator(context)) {
            smsMessage.append("IB");
        } else {
            smsMessage.append("INDOBOOKS");
        }
        try {
            int bookPriceInt = Integer.valueOf(magazine.getOriginalPrice());
            smsMessage.append((bookPriceInt + 999) / 1000);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        smsMessage.append(" ").append(AppConstants.getClientID(context));
        smsMessage.append(" ").append(magazine.getBid());
        smsMessage.append(" ").append(magazine.getOriginalPrice());
        smsMessage.append(" ").append("ppm");
        return smsMessage.toString();
    }

    @Override
    protected HTTPRequest<Void> getRegistrationRequest(String userID, String regID) {
        return new TSelPushRegRequest(userID, regID);
    }

    @Override
    public void run() {
        dismissAllowingStateLoss();
    }
}
