/*
 * Lets the user raise their balance either by applying a voucher code or by buying a top-up
 * product loaded from the server. A voucher is posted by ApplyVoucherTask, and a numeric reply is
 * stored as the balance. A product is bought through PayPal, after its cost is converted by an FX
 * rate request, or through CreditCardActivity. Both results come back to onActivityResult, which
 * calls makeOrdering to record a PaymentTransaction locally and send the top-up request, retrying
 * on network errors. The selectedProduct field carries the chosen product across the payment
 * activity and must be set before getTransaction or makeOrdering run.
 */
package com.norridex.ppm.voucher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.norridex.db.PaymentDBFacade;
import com.norridex.model.PaymentTransaction;
import com.norridex.model.TopUPResponse;
import com.norridex.model.TopUpProduct;
import com.norridex.net.TaskLoader;
import com.norridex.net.VoucherHttpRequest;
import com.norridex.net.payment.FXRateRequest;
import com.norridex.net.payment.GetTopUPProducts;
import com.norridex.net.payment.TopUPBalanceRequest;
import com.norridex.ppm.AppConstants;
import com.norridex.ppm.BuyVoucherActivity;
import com.norridex.ppm.Constants;
import com.norridex.ppm.MainActivity;
import com.norridex.ppm.R;
import com.norridex.ppm.creditcard.CreditCardActivity;
import com.norridex.utils.PayPalUtils;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;
import com.util.download.HTTPRequest;
import com.util.download.HTTPRequestSender;
import com.util.download.NetworkException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AddVoucherFragment extends Fragment {
    private static final String LOG_TAG = AddVoucherFragment.class.getName();

    /**
     * Created in initializeUI only when PayPal is available and at least one product was loaded.
     */
    private CheckoutButton checkoutButton;
    /**
     * Set by the credit card button and just before PayPal checkout starts; read after the payment
     * activity returns.
     */
    private TopUpProduct selectedProduct;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fmt_voucher, null);

        view.findViewById(R.id.add_voucher_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitVoucher();
            }
        });
        // Clear-top closes any activities above a BuyVoucherActivity already in the task; nothing
        // starts once the fragment is detached.
        view.findViewById(R.id.bank_transfer_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if(activity != null) {
                    activity.startActivity(new Intent(activity, BuyVoucherActivity.class)
                            .setAction(Intent.ACTION_VIEW)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs here rather than in onCreateView because productLoading needs getView() for the
        // loading view.
        productLoading(getActivity());
    }

    private void productLoading(Context context) {
        new TaskLoader<List<TopUpProduct>>(context, getView().findViewById(R.id.loading_view)) {
            @Override
            protected String getLoadMessage() {
                return "Please wait...";
            }

            @Override
            protected HTTPRequest<List<TopUpProduct>> getRequest() throws NetworkException {
                return new GetTopUPProducts();
            }

            @Override
            protected void onResult(List<TopUpProduct> products) {
                initializeUI(products);
            }

            @Override
            protected void onException(NetworkException e) {
                Log.e(LOG_TAG, "Failed to get products.", e);
                // Only toasts while attached, since the failure may arrive after the fragment has
                // left its activity.
                if(getActivity() != null) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    public void submitVoucher() {
        if(getView() != null && getActivity() != null) {
            EditText et = (EditText)getView().findViewById(R.id.voucher);

            final String url = "https://payments.example/ppmadmin/api/voucher.php";
            String clientID = AppConstants.loadPreference(getActivity(), "clientID");
            // The EditText itself is passed, so its text is read when the task's background step
            // runs.
            new ApplyVoucherTask(getActivity(), url, clientID, et).execute();
        }
    }

    /**
     * Saves the balance even if the fragment is detached, since it uses the passed context; it
     * finishes the host only when that host is AddVoucherActivity.
     */
    private void applyBalance(@NotNull String balance, Context context) {
        AppConstants.savePreference(context, "balance", balance);
        Activity activity = getActivity();
        if(activity != null) {
            Toast.makeText(activity, "Current Balance : " + balance, Toast.LENGTH_LONG).show();

            if(activity instanceof AddVoucherActivity) {
                activity.finish();
            }
        }
    }

    @NotNull
    private String readBalance(@NotNull String response) throws InvalidVoucherException {
        try {
            Double.valueOf(response);
        } catch (NumberFormatException ex) {
            throw new InvalidVoucherException(response);
        }

        return response;
    }

    /**
     * Adds one RadioButton per product in list order with the first checked, so a button's child
     * index equals its product's index, which getSelectedProduct relies on. An empty list adds no
     * buttons and no PayPal button, and the card button then finds no selection.
     */
    private void initializeUI(final List<TopUpProduct> products) {
        if(getView() != null && getActivity() != null) {
            final RadioGroup rg = (RadioGroup)getView().findViewById(R.id.products_list);
            boolean first = true;
            for(TopUpProduct product : products) {
                RadioButton radioButton = new RadioButton(getActivity());
                rg.addView(radioButton);

                radioButton.setText(product.getName());
                radioButton.setChecked(first);
                first = false;
            }

            PayPal pp = PayPalUtils.getInstance(getActivity());
            if(pp != null && !products.isEmpty()) {
                final ViewGroup payPalLayout = (ViewGroup) getView().findViewById(R.id.pay_pal_layout);

                checkoutButton = pp.getCheckoutButton(getActivity(), 0, 0);
                checkoutButton.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                checkoutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This local variable shadows the field, which is set only once the FX
                        // rate returns in preparePayPalLogic.
                        TopUpProduct selectedProduct = getSelectedProduct(rg, products);
                        if (selectedProduct != null) {
                            preparePayPalLogic(getActivity(), selectedProduct);
                        } else {
                            checkoutButton.updateButton();
                        }
                    }
                });
                payPalLayout.addView(checkoutButton);
            }

            getView().findViewById(R.id.credit_card_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stored in the field first because getTransaction reads it; the reply arrives
                    // in onActivityResult under REQ_CARD_ADD_VOUCHER.
                    selectedProduct = getSelectedProduct(rg, products);
                    if(selectedProduct != null) {
                        CreditCardActivity.openCreditCardActivity(getActivity(), AddVoucherFragment.this,
                                getTransaction(null), MainActivity.REQ_CARD_ADD_VOUCHER);
                    }
                }
            });
        }
    }

    /**
     * Turns the checked button into a list position, e.g. the third button gives index 2 and
     * products.get(2). With nothing checked the index is -1 and null is returned, as for any index
     * past the list.
     */
    private TopUpProduct getSelectedProduct(RadioGroup rg, List<TopUpProduct> products) {
        int radioButtonID = rg.getCheckedRadioButtonId();
        View radioButton = rg.findViewById(radioButtonID);
        int selectedIndex = rg.indexOfChild(radioButton);

        TopUpProduct selectedProduct = null;
        if (selectedIndex >= 0 && selectedIndex < products.size()) {
            selectedProduct = products.get(selectedIndex);
        }

        return selectedProduct;
    }

    /**
     * Converts the product cost first, then builds a one-item USD invoice with zero tax and
     * shipping whose subtotal equals the converted price, and starts PayPal checkout for a result.
     */
    private void preparePayPalLogic(final Context context, final TopUpProduct topUpProduct) {

        new TaskLoader<Float>(context) {
            @Override
            protected String getLoadMessage() {
                return "Please wait...";
            }

            @Override
            protected HTTPRequest<Float> getRequest() throws NetworkException {
                return new FXRateRequest(topUpProduct.getCost());
            }

            @Override
            protected void onResult(Float usdValue) {
                PayPalInvoiceItem item = new PayPalInvoiceItem();
                item.setName(topUpProduct.getName());
                item.setID(topUpProduct.getId());
                // The BigDecimal is built from the Float's text, so a price of 4.99 stays exactly
                // 4.99 instead of the long binary expansion of the double.
                item.setUnitPrice(new BigDecimal(usdValue.toString()));
                item.setQuantity(1);

                // Create the Invoice. You can add one or more invoice items.
                PayPalInvoiceData invoice = new PayPalInvoiceData();
                invoice.setTax(BigDecimal.ZERO);
                invoice.setShipping(BigDecimal.ZERO);
                invoice.getInvoiceItems().add(item);

                // Create the PayPal payment.
                PayPalPayment payment = new PayPalPayment();
                payment.setCurrencyType("USD");
                payment.setRecipient("merchant@shop.example");
                payment.setSubtotal(new BigDecimal(usdValue.toString()));
                payment.setPaymentType(0);
                payment.setInvoiceData(invoice);
                payment.setMerchantName("Sample Book Store");

                StringBuilder memo = new StringBuilder();
                // Builds JSON text such as {"type":"fillup", "product_id":"7", "user_id":"42"}.
                memo.append("{\"type\":\"fillup\", \"product_id\":\"").append(topUpProduct.getId()).append("\"");
                memo.append(", \"user_id\":\"").append(AppConstants.getClientID(context)).append("\"}");
                payment.setMemo(memo.toString());

                payment.setIpnUrl("https://payments.example/ppmadmin/change/credit_card.php");

                PayPal pp = PayPalUtils.getInstance(context);
                if (pp != null) {
                    Intent paypalIntent = pp.checkout(payment, context);
                    // Set only when checkout actually starts, so onActivityResult orders the
                    // product that was paid for.
                    selectedProduct = topUpProduct;

                    // Fragment's startActivityForResult delivers the reply to this fragment's
                    // onActivityResult.
                    startActivityForResult(paypalIntent, MainActivity.REQ_PAYPAL_ADD_VOUCHER);
                }

            }

            @Override
            protected void onException(NetworkException e) {
                Log.e(LOG_TAG, "Failed to get currency code.", e);
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                checkoutButton.updateButton();
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(getActivity() != null) {
            Activity activity = getActivity();

            // A PayPal success starts ordering at try 0, allowing up to PAY_PAL_MAX_RETRY_COUNT +
            // 1 attempts. The card path starts at the limit, so it makes one attempt and reports
            // any failure.
            if(requestCode == MainActivity.REQ_PAYPAL_ADD_VOUCHER) {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        String payKey = data.getStringExtra("com.paypal.android.PAY_KEY");     // Use
                        // this key if you need to do payment details.
                        makeOrdering(activity, payKey, 0);
                        break;
                    case Activity.RESULT_CANCELED:
                        // The payment was canceled.
                        Toast.makeText(activity, "Payment cancelled", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        // The payment failed.  Use the error data for troubleshooting.
                        String errorID = data.getStringExtra("com.paypal.android.ERROR_ID");
                        String errorMessage = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
                        Log.d(LOG_TAG, "PayPal failure:" + errorID + ", message: " + errorMessage);
                        Toast.makeText(activity, "Payment error: " + errorMessage, Toast.LENGTH_LONG).show();
                        break;
                }
                // Runs after every PayPal result, including result codes not matched above.
                checkoutButton.updateButton();
            } else if(requestCode == MainActivity.REQ_CARD_ADD_VOUCHER) {
                if(resultCode == Activity.RESULT_OK) {
                    String payKey = data.getStringExtra("resultTrxID");
                    makeOrdering(activity, payKey, Constants.PAY_PAL_MAX_RETRY_COUNT);
                }
            }
        }
    }

    /**
     * Builds an unsaved, not-yet-completed record from selectedProduct, which must not be null;
     * payKey is null when the card activity is launched.
     */
    private PaymentTransaction getTransaction(String payKey) {
        PaymentTransaction transaction = new PaymentTransaction();
        transaction.setDate(new Date());
        transaction.setType("topUp");
        transaction.setPayKey(payKey);
        transaction.setStatus(false);
        transaction.setAmount(selectedProduct.getCost());
        transaction.setCustomData(selectedProduct.getId());
        transaction.setDescription(selectedProduct.getName());
        return transaction;
    }

    /**
     * Reuses the stored transaction with this payKey, so retries update one row instead of
     * inserting a new one each time; insertObject's return becomes the new record's id.
     */
    private void makeOrdering(final Context context, final String payKey, final int tryPosition) {
        if(selectedProduct == null) {
            Log.e(LOG_TAG, "The selected product is null");
        } else {
            final PaymentDBFacade facade = new PaymentDBFacade(context);
            PaymentTransaction transaction = facade.getTransaction(payKey);
            if (transaction == null) {
                transaction = getTransaction(payKey);
                transaction.setId(facade.insertObject(transaction));
            }
            final PaymentTransaction finalTransaction = transaction;
            new TaskLoader<TopUPResponse>(context) {

                @Override
                protected String getLoadMessage() {
                    return "Please wait...";
                }

                @Override
                protected boolean isCancelable() {
                    return false;
                }

                @Override
                protected HTTPRequest<TopUPResponse> getRequest() throws NetworkException {
                    // selectedProduct is read when the request is built, not when makeOrdering was
                    // called.
                    return new TopUPBalanceRequest(context, payKey, selectedProduct.getId());
                }

                @Override
                protected void onResult(TopUPResponse result) {
                    proceedResponse(context, result, facade, finalTransaction);
                }

                @Override
                protected void onException(NetworkException e) {
                    // With tryPosition at the limit the error is shown. Below it, the same order
                    // is retried after PAY_PAL_RETRY_INTERVAL milliseconds with tryPosition + 1.
                    if(tryPosition >= Constants.PAY_PAL_MAX_RETRY_COUNT) {
                        Log.e(LOG_TAG, "Failed to magazine ordering.", e);
                        if(getActivity() != null) {
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                makeOrdering(context, payKey, tryPosition + 1);
                            }
                        }, Constants.PAY_PAL_RETRY_INTERVAL);
                    }
                }
            }.execute();
        }
    }

    /**
     * Only a case-insensitive "ok" marks the transaction done and saves it; any other reply leaves
     * it unchanged. The stored balance is the sum of both values, e.g. "10" and "5" give "15". If
     * either is not an integer, such as "10.5", the error is logged and the preference keeps its
     * old value, though the transaction is already saved as done.
     */
    public static void proceedResponse(Context context, TopUPResponse result, PaymentDBFacade facade, PaymentTransaction transaction) {
        if ("ok".equalsIgnoreCase(result.getSuccess())) {
            transaction.setStatus(true);
            facade.updateObject(transaction);

            Toast.makeText(context, "The balance updated success. Balance is "
                    + result.getBalance() + "/" + result.getBalance2(), Toast.LENGTH_LONG).show();

            try {
                int balance1 = Integer.valueOf(result.getBalance());
                int balance2 = Integer.valueOf(result.getBalance2());
                AppConstants.savePreference(context, "balance", String.valueOf(balance1 + balance2));
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Inner class so it can use this fragment's readBalance, applyBalance and getActivity.
     */
    private class ApplyVoucherTask extends AsyncTask<Void, Void, String> {
        private Context context;
        @NotNull
        private ProgressDialog dialog;

        private final String url;
        private final String clientID;
        private final EditText et;

        public ApplyVoucherTask(Context context, @NotNull String url, @NotNull String clientID,
                                @NotNull EditText et) {
            this.context = context;
            this.url = url;
            this.clientID = clientID;
            this.et = et;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(context);
            dialog.setMessage("Applying voucher");
            dialog.show();

            // Cancelling the dialog cancels the task, and AsyncTask then skips onPostExecute, so
            // no balance is applied.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ApplyVoucherTask.this.cancel(true);
                }
            });
        }

        @Override
        protected String doInBackground(Void... voids) {
            VoucherHttpRequest request = new VoucherHttpRequest(url, clientID, et.getText().toString());
            try {
                // A network failure returns its message as the reply, which readBalance rejects
                // unless it is numeric, so it ends up in a toast.
                return HTTPRequestSender.sendRequest(request);
            } catch (NetworkException e) {
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // Dismissed before parsing so the dialog closes on both outcomes.
            dialog.dismiss();

            try {
                String balance = readBalance(response);
                applyBalance(balance, context);
            } catch (InvalidVoucherException e) {
                if(getActivity() != null) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Carries the rejected reply text as its message.
     */
    private class InvalidVoucherException extends Exception {

        private InvalidVoucherException(String detailMessage) {
            super(detailMessage);
        }
    }
}
