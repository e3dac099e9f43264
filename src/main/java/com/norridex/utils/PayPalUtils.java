/*
 * Shows a payment-method chooser dialog and provides the lazily initialized PayPal library
 * instance it depends on. showDialog gets the PayPal instance to add a checkout button when the
 * library is available. It wires each option to dismiss the dialog and forward the click to the
 * caller's listener. initSMSButton decides, per SMS option, whether its button is shown and bound.
 */
package com.norridex.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.google.android.gcm.GCMRegistrar;
import com.norridex.ppm.Constants;
import com.norridex.ppm.R;
import com.norridex.ppm.util.NetworkTools;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;

public class PayPalUtils {

    /**
     * Payment type codes; the two SMS codes are stored as view tags by initSMSButton so the single
     * SMS listener can tell which button was pressed.
     */
    public static final int TYPE_PAYPAL = 0;
    public static final int TYPE_CARD = 1;
    public static final int TYPE_SMS_T_SEL = 2;
    public static final int TYPE_SMS_T_CASH = 3;

    private static final String LOG_TAG = PayPalUtils.class.getName();

    /**
     * Returns the PayPal singleton, initializing it on first use with the configured server,
     * language and fee payer. If initialization throws IllegalStateException, the error is logged
     * and the result may still be null, so callers must check it.
     */
    public static PayPal getInstance(Context context){
        PayPal pp = PayPal.getInstance();
        if (pp == null){
            try {
                PayPal.initWithAppID(context, "YOUR_PAYPAL_APP_ID", Constants.PAYPAL_SERVER);
                pp = PayPal.getInstance();
                pp.setLanguage("en_US");
                pp.setFeesPayer(1);
            } catch (IllegalStateException ex){
                Log.e(LOG_TAG, "PayPal library initialization exception:", ex);
            }
        }
        return pp;
    }

    public static void showDialog(final Context context, final OnClickListener payPalListener,
                                  final OnClickListener creditCardListener,
                                  final OnClickListener accountListener,
                                  final OnClickListener smsPaymentListener){
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(R.string.payment_message);
        dialog.setContentView(R.layout.payment_dialog);

        final PayPal pp = PayPalUtils.getInstance(context);

        // The checkout button is added only when the library is available; otherwise the PayPal
        // area stays empty while the other options still work.
        if(pp != null){
            ViewGroup ll = (ViewGroup) dialog.findViewById(R.id.paypal_payment);
            CheckoutButton checkoutButton = pp.getCheckoutButton(context, 0, 0);
            checkoutButton.setLayoutParams(new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // Every option dismisses the chooser before forwarding the click, so the caller's
            // listener never runs with the chooser still on screen.
            checkoutButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    payPalListener.onClick(v);
                }
            });
            ll.addView(checkoutButton);
        }

        dialog.findViewById(R.id.credit_card_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                creditCardListener.onClick(v);
            }
        });

        dialog.findViewById(R.id.account_payment).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                accountListener.onClick(v);
            }
        });

        // Telkomsel SMS payment is offered only when a listener was given, the operator is
        // Telkomsel or XL, and a non-empty GCM registration ID exists, the same ID that push
        // registration in AbstractPaymentDialog requires.
        boolean isSMS = smsPaymentListener != null &&
                (NetworkTools.isTelkomselOperator(context) || NetworkTools.isXLOperator(context));
        isSMS &= !TextUtils.isEmpty(GCMRegistrar.getRegistrationId(context));
        initSMSButton(dialog, isSMS, R.id.sms_tsel_payment, smsPaymentListener, TYPE_SMS_T_SEL);
        // The T-Cash button is always hidden here because false is passed.
        initSMSButton(dialog, false, R.id.sms_tcash_payment, smsPaymentListener, TYPE_SMS_T_CASH);
        dialog.show();
    }

    /* Shows the SMS payment button and binds its listener only when SMS payment is available */
    private static void initSMSButton(final Dialog dialog, boolean isSMSAvailable, int paymentResID,
                                      final OnClickListener smsListener, int smsPaymentType){
        final View paymentView = dialog.findViewById(paymentResID);
        paymentView.setVisibility(isSMSAvailable ? View.VISIBLE : View.GONE);
        if(isSMSAvailable){
            paymentView.setTag(smsPaymentType);
            paymentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    smsListener.onClick(paymentView);
                }
            });
        }
    }

}
