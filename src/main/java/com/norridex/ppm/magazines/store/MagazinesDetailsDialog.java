/*
 * Shows one magazine's details in a dialog and gets it onto the device: a button captioned
 * redownload, save or buy leads either straight to a balance check or to a payment choice. Each
 * network step runs as a TaskLoader kept in the loader field, and its result starts the next step:
 * the purchase check, then PayPal checkout, the card activity or an SMS dialog. PayPal and card
 * results return through onActivityResult to an order request with retries. A confirmed purchase,
 * a positive balance check or a completed order each ends in startDownloading. Downloads go
 * through a bound DownloadService, and its connection state together with the records in
 * DownloadDatasource decides whether an earlier download counts as interrupted.
 */
package com.norridex.ppm.magazines.store;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norridex.db.PaymentDBFacade;
import com.norridex.model.Magazine;
import com.norridex.model.PayPalMagazineData;
import com.norridex.model.PaymentTransaction;
import com.norridex.model.Tabs;
import com.norridex.net.BalanceHttpRequest;
import com.norridex.net.TaskLoader;
import com.norridex.net.magazines.CheckMagazinePurchaseRequest;
import com.norridex.net.payment.FXRateRequest;
import com.norridex.net.payment.OrderMagazineRequest;
import com.norridex.ppm.AppConstants;
import com.norridex.ppm.Constants;
import com.norridex.ppm.MainActivity;
import com.norridex.ppm.R;
import com.norridex.ppm.book_ordering.Tools;
import com.norridex.ppm.creditcard.CreditCardActivity;
import com.norridex.ppm.helpers.Promotions;
import com.norridex.ppm.store.BookStoreDatasource;
import com.norridex.ppm.store.DownloadDatasource;
import com.norridex.ppm.util.BitmapUtils;
import com.norridex.ppm.util.CacheUtils;
import com.norridex.ppm.util.MagazineTools;
import com.norridex.ppm.util.NetworkTools;
import com.norridex.utils.PayPalUtils;
import com.norridex.utils.payment.TCashDialog;
import com.norridex.utils.payment.TSelDialog;
import com.norridex.utils.payment.TSelSMSDialog;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;
import com.util.download.DownloadService;
import com.util.download.ExternalStorage;
import com.util.download.HTTPRequest;
import com.util.download.NetworkException;
import com.util.download.Request;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

public class MagazinesDetailsDialog extends DialogFragment 
        implements ServiceConnection {
    
    /**
     * ARG_MAGAZINE is the argument key under which createInstance stores the magazine and
     * onCreateView reads it back.
     */
    private static final String LOG_TAG = MagazinesDetailsDialog.class.getName(),
                                ARG_MAGAZINE = "magazine";

    /**
     * Set only by onServiceConnected and cleared by onServiceDisconnected; while it is null, the
     * download button does nothing, downloadData starts nothing and downloadErrorHappened treats
     * any stored download record as interrupted.
     */
    private DownloadService downloadService;

    private BookStoreDatasource bookStoreDatasource;

    private DownloadDatasource downloadDatasource;

    /**
     * Holds the most recently started task; each new step overwrites it, so onStop can cancel only
     * the latest one.
     */
    private TaskLoader<?> loader;

    /**
     * Read from the arguments in onCreateView; every network step below dereferences it and relies
     * on it being set there.
     */
    private Magazine magazine;

    public static MagazinesDetailsDialog createInstance(Magazine magazine) {
        MagazinesDetailsDialog instance = new MagazinesDetailsDialog();
        // The magazine travels in the argument bundle, so it is available again when the framework
        // recreates the fragment from its arguments.
        instance.setArguments(new Bundle());
        instance.getArguments().putSerializable(ARG_MAGAZINE, magazine);
        
        return instance;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        bookStoreDatasource = new BookStoreDatasource(activity);
        downloadDatasource = new DownloadDatasource(activity);
        // Binding starts here and is repeated in onResume; onServiceConnected fills
        // downloadService asynchronously, so it may still be null when the view is first built.
        bindDownloadService(activity);
	}
    
    @Override
    public void onResume() {
        super.onResume();
        bindDownloadService(getActivity());
    }
    
    @Override
    public void onStop() {
        // Stops the pending network step when the dialog is no longer visible.
        if(loader != null)
            loader.cancel(true);
        super.onStop();
    }
    
    @Override
    public void onDetach() {
        downloadDatasource = null;
        bookStoreDatasource = null;
        // One unbind releases every binding of this connection, from onAttach and each onResume.
        getActivity().unbindService(this);
        super.onDetach();
    }

    private void bindDownloadService(Activity activity) {
        // Skipped without error when there is no activity.
        if(activity != null)
            activity.bindService(new 
                    Intent(activity, DownloadService.class), this, 
                        Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Without arguments or without a magazine, the default DialogFragment view is returned and
        // no buttons are wired.
        magazine = getArguments() == null ? null : 
            (Magazine) getArguments().getSerializable(ARG_MAGAZINE);
        View resultView;
        if(magazine == null)
            resultView = super.onCreateView(inflater, container, savedInstanceState);
        else {
            getDialog().setTitle(magazine.getTitle());
            resultView = inflater.inflate(R.layout.magazine_details_layout, null);
            ((TextView) resultView.findViewById(R.id.magazine_publisher))
                .setText(magazine.getPublisherName());
            ((TextView) resultView.findViewById(R.id.magazine_price))
                .setText(magazine.getPrice());
            ((TextView) resultView.findViewById(R.id.magazine_description))
                .setText(magazine.getDescription());
            setupBookCover(resultView);
            Promotions.setupRBImages(magazine, (ViewGroup) resultView.findViewById(R.id.ribbons_layout));
            resultView.findViewById(R.id.close_dialog)
                .setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            boolean couldBeSaved = false;
            final String buttonCaption;
            
            // Caption priority: an interrupted download wins over free or purchased, which wins
            // over buy, so a purchased magazine whose earlier download stopped shows redownload;
            // both of the first two cases skip the payment choice. This is evaluated once, when
            // the view is built, and if the service is not yet bound, any stored record counts as
            // interrupted.
            if(downloadErrorHappened()) {
                couldBeSaved = true;
                buttonCaption = getString(R.string.redownload);
            } else if(magazine.isFree() || magazine.isPurchased()) {
                couldBeSaved = true;
                buttonCaption = getString(R.string.save_now);
            } else
                buttonCaption = getString(R.string.buy_now);
            
            final Button downloadButton = 
                (Button) resultView.findViewById(R.id.magazine_download);
            
            downloadButton.setText(buttonCaption);
            // A final copy, so the click listener can capture the choice made above; it is not
            // re-evaluated later, even though startDownloading changes the caption to save.
            final boolean saveAllowed = couldBeSaved;
            downloadButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Clicks before the service is bound are ignored, and a download already
                    // running for this id only shows a toast instead of starting again.
                    if(downloadService != null && magazine != null) {
                        if(downloadService.isDownloading(Integer.valueOf(magazine.getBid()))) 
                            Toast.makeText(v.getContext(), 
                                "The book is already downloading", Toast.LENGTH_LONG).show();
                        else
                            showPaymentSelectDialog((Button) v, saveAllowed);
                    }
                }
            });
        }
        return resultView;
    }
    
    private void showPaymentSelectDialog(final Button buyButton, boolean couldBeSaved) {
        
        // Free, purchased or interrupted magazines skip payment and go to the balance check, whose
        // positive result starts the download.
        if(couldBeSaved)
            checkBalance(buyButton);
        else {
            // The four listeners, in order, handle PayPal, card, balance, and a choice whose
            // payment type is carried in the clicked view's tag; all but balance first ask the
            // server whether the magazine is already bought.
            PayPalUtils.showDialog(buyButton.getContext(), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    checkPurchaseStatus(buyButton, PayPalUtils.TYPE_PAYPAL);
                }

            }, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    checkPurchaseStatus(buyButton, PayPalUtils.TYPE_CARD);
                }

            }, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    checkBalance(buyButton);
                }

            },  new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag must hold an Integer payment type; checkPurchaseStatus dispatches it
                    // to an SMS case or logs it as a wrong type.
                    checkPurchaseStatus(buyButton, (Integer) v.getTag());
                }

            });
        }
    }
    
    /**
     * Asks the server whether this user already owns the magazine. If so, it goes straight to
     * startDownloading with no pay key and no payment step; otherwise the chosen payment type
     * picks the next step.
     */
    private void checkPurchaseStatus(final Button buyButton, final int paymentType) {
        final Context context = buyButton.getContext();
        
        loader = new TaskLoader<Boolean>(context) {
            
            @Override
            protected String getLoadMessage() {
                return "Please wait...";
            }

            @Override
            protected HTTPRequest<Boolean> getRequest() throws NetworkException {
                return new CheckMagazinePurchaseRequest(context, magazine.getBid());
            }

            @Override
            protected void onResult(Boolean purchased) {
                if(purchased)
                    startDownloading(context, buyButton, null);
                else
                    switch(paymentType) {
                    case PayPalUtils.TYPE_PAYPAL:
                        preparePayPalLogic(context);
                        break;
                    case PayPalUtils.TYPE_CARD:
                        // The card activity reports back through onActivityResult with
                        // REQ_CARD_MAGAZINE; the transaction handed over has no pay key yet, and
                        // the returned task replaces loader.
                        if(getActivity() != null && !isDetached())
                            loader = CreditCardActivity.openCreditCardActivity(
                                    getActivity(), MagazinesDetailsDialog.this, 
                                    getTransaction(null), MainActivity.REQ_CARD_MAGAZINE);
                        break;
                    case PayPalUtils.TYPE_SMS_T_SEL:
                        if(getActivity() != null && !isDetached()) {
                            DialogFragment dialogTSel;
                            // Which of the two TSel dialogs is shown depends on the operator check
                            // in NetworkTools.
                            if(NetworkTools.isTelkomselOperator(context))
                                dialogTSel = TSelSMSDialog.getInstance(magazine);
                            else
                                dialogTSel = TSelDialog.getInstance(magazine);
                            // commitAllowingStateLoss lets the dialog be added even if this
                            // callback arrives after the activity has saved its state.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(dialogTSel, 
                                            TSelDialog.class.getName()).commitAllowingStateLoss();
                        }
                        break;
                    case PayPalUtils.TYPE_SMS_T_CASH:
                        if(getActivity() != null && !isDetached())
                            getActivity().getSupportFragmentManager().beginTransaction()
                                .add(TCashDialog.getInstance(magazine), 
                                        TCashDialog.class.getName()).commitAllowingStateLoss();
                        break;
                    default:
                        Log.e(LOG_TAG, "The wrong payment type is selected: " + paymentType);
                    }
            }
            
            @Override
            protected void onException(NetworkException networkException) {
                Log.e(LOG_TAG, "Failed to get currency code.", 
                        networkException);
                Toast.makeText(context, networkException.getMessage(), 
                        Toast.LENGTH_LONG).show();
            }
        };
        
        loader.execute((Void) null);
    }
    
    /**
     * Converts the magazine's original price to a USD amount, builds a single-item PayPal payment
     * and launches checkout; the result arrives in onActivityResult under REQ_PAYPAL_MAGAZINE.
     */
    private void preparePayPalLogic(final Context context) {
        loader = new TaskLoader<Float>(context) {
            
            @Override
            protected String getLoadMessage() {
                return "Please wait...";
            }

            @Override
            protected HTTPRequest<Float> getRequest() throws NetworkException {
                return new FXRateRequest(magazine.getOriginalPrice());
            }

            @Override
            protected void onResult(Float usdValue) {
                final PayPalInvoiceItem invItem = new PayPalInvoiceItem();
                invItem.setName(magazine.getTitle());
                invItem.setID(magazine.getBid());
                // The Float goes through its decimal string, so a result of 1.99f becomes
                // BigDecimal 1.99 rather than the long binary expansion that new
                // BigDecimal(double) would give.
                invItem.setUnitPrice(new BigDecimal(usdValue.toString()));
                invItem.setQuantity(1);
                final PayPalInvoiceData payPalInvoiceData = new PayPalInvoiceData();
                payPalInvoiceData.setTax(BigDecimal.ZERO);
                payPalInvoiceData.setShipping(BigDecimal.ZERO);
                // With quantity 1 and zero tax and shipping, the item price equals the subtotal
                // set below.
                payPalInvoiceData.getInvoiceItems().add(invItem);

                final PayPalPayment payment = new PayPalPayment();
                payment.setCurrencyType("USD");
                payment.setRecipient("merchant@shop.example");
                payment.setSubtotal(new BigDecimal(usdValue.toString()));
                payment.setPaymentType(0);
                payment.setInvoiceData(payPalInvoiceData);
                payment.setMerchantName("Sample Store");
                final StringBuilder memo = new StringBuilder();
                // For bid 42 and client id abc the memo reads {"type":"magazine",
                // "product_id":"42", "user_id":"abc"}, tying the payment to the product and the
                // user.
                memo.append("{\"type\":\"magazine\", \"product_id\":\"")
                    .append(magazine.getBid())
                    .append("\"");
                memo.append(", \"user_id\":\"")
                    .append(AppConstants.getClientID(context))
                    .append("\"}");

                payment.setMemo(memo.toString());
                payment.setIpnUrl("http://shop.example/ppmadmin/change/credit_card.php");
                final PayPal pp = PayPalUtils.getInstance(context);

                // If no PayPal instance is available, the flow stops here without a message.
                if (pp != null) {
                    final Intent paypalIntent = pp.checkout(payment, context);
                    startActivityForResult(paypalIntent, MainActivity.REQ_PAYPAL_MAGAZINE);
                }
            }
            
            @Override
            protected void onException(NetworkException networkException) {
                Log.e(LOG_TAG, "Failed to get currency code.", 
                        networkException);
                Toast.makeText(context, networkException.getMessage(), 
                        Toast.LENGTH_LONG).show();
            }
        };
        
        loader.execute((Void) null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment has lost its activity are dropped.
        if(getActivity() != null)
            if (MainActivity.REQ_PAYPAL_MAGAZINE == requestCode) {
                switch (resultCode) {
                case Activity.RESULT_OK:
                    // PayPal orders start at attempt 0, so a failing order request is retried.
                    makeOrdering(data.getStringExtra("com.paypal.android.PAY_KEY"), 0);
                    break;
                case Activity.RESULT_CANCELED:
                    Toast.makeText(getActivity(), "Payment cancelled", Toast.LENGTH_LONG).show();
                    break;
                // Result code 2 carries error id and message extras, which are logged and shown to
                // the user.
                case 2:
                    final String errorId = data.getStringExtra("com.paypal.android.ERROR_ID");
                    final String errorMessage = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
                    Log.d(LOG_TAG, "PayPal failure:" + errorId + ", message: " + errorMessage);
                    Toast.makeText(getActivity(), "Payment error: " + errorMessage, Toast.LENGTH_LONG).show();
                    break;
                }
            } else if(requestCode == MainActivity.REQ_CARD_MAGAZINE && 
                resultCode == Activity.RESULT_OK) {
                // Card orders start at the maximum attempt number, so a failing order request is
                // reported at once instead of retried.
                makeOrdering(data.getStringExtra("resultTrxID"), 
                        Constants.PAY_PAL_MAX_RETRY_COUNT);
            }
    }
    
    /**
     * Builds an unsaved record of this purchase marked not complete; its status turns true only
     * after the order request succeeds in makeOrdering.
     */
    private PaymentTransaction getTransaction(String payKey) {
        PaymentTransaction transaction = new PaymentTransaction();
        transaction.setDate(new Date());
        transaction.setType("magazine");
        transaction.setPayKey(payKey);
        transaction.setStatus(false);
        transaction.setAmount(magazine.getOriginalPrice());

        PayPalMagazineData magazineData = new PayPalMagazineData();
        magazineData.setPdfFileName(magazine.getPdfFileName());
        magazineData.setMagazineCoverName(magazine.getCover());
        magazineData.setMagazineID(magazine.getBid());

        transaction.setCustomData(magazineData);
        transaction.setDescription(magazine.getTitle());
        
        return transaction;
    }
    
    /**
     * Registers the payment with the server for this magazine and pay key, then downloads. The
     * local transaction is looked up by pay key first, so retries reuse one database row instead
     * of inserting duplicates. Each failure retries after PAY_PAL_RETRY_INTERVAL with tryPosition
     * + 1 until it reaches PAY_PAL_MAX_RETRY_COUNT, so starting at 0 allows max + 1 requests, for
     * example four when the maximum is 3.
     */
    private void makeOrdering(final String payKey, final int tryPosition) {
        // The view supplies the button; without it nothing is ordered, and this check runs again
        // on each delayed retry.
        if(getView() != null) {
            final Button buyButton = 
                    (Button) getView().findViewById(R.id.magazine_download);
            final Context context = buyButton.getContext();
            final PaymentDBFacade facade = new PaymentDBFacade(context);
            PaymentTransaction transaction = facade.getTransaction(payKey);
            if(transaction == null) {
                transaction = getTransaction(payKey);
                transaction.setId(facade.insertObject(transaction));
            }
            final PaymentTransaction finalTransaction = transaction;
            loader = new TaskLoader<Void>(context) {
                
                @Override
                protected String getLoadMessage() {
                    return "Please wait...";
                }

                @Override
                protected boolean isCancelable() {
                    return false;
                }

                @Override
                protected HTTPRequest<Void> getRequest() throws NetworkException {
                    return new OrderMagazineRequest(context, payKey, magazine.getBid());
                }

                @Override
                protected void onResult(Void result) {
                    // Marks the stored transaction complete before downloading with the pay key.
                    finalTransaction.setStatus(true);
                    facade.updateObject(finalTransaction);
                    startDownloading(context, buyButton, payKey);
                }
                
                @Override
                protected void onException(NetworkException networkException) {
                    // retry with a delay until the last attempt fails
                    if(tryPosition >= Constants.PAY_PAL_MAX_RETRY_COUNT) {
                        Log.e(LOG_TAG, "Failed to magazine ordering.", 
                                networkException);
                        Toast.makeText(context, networkException.getMessage(), 
                                Toast.LENGTH_LONG).show();
                    } else
                        buyButton.postDelayed(new Runnable() {
                            
                            @Override
                            public void run() {
                                makeOrdering(payKey, tryPosition + 1);
                            }
                        }, Constants.PAY_PAL_RETRY_INTERVAL);
                }
            };
            
            loader.execute((Void) null);
        }
    }
    
    /**
     * Asks the server, with the magazine id, whether this download may go ahead; true starts it
     * with no pay key, and false ends the flow without a message.
     */
    private void checkBalance(final Button buyButton) {
        final Context context = buyButton.getContext();
        loader = new TaskLoader<Boolean>(context) {
            
            @Override
            protected String getLoadMessage() {
                return "Loading.  Please wait...";
            }

            @Override
            protected HTTPRequest<Boolean> getRequest() throws NetworkException {
                return new BalanceHttpRequest(context, magazine.getBid());
            }

            @Override
            protected void onResult(Boolean success) {
                if(success)
                    startDownloading(context, buyButton, null);
            }
            
            @Override
            protected void onException(NetworkException networkException) {
                Log.e(LOG_TAG, "Failed to check balance.", 
                        networkException);
                Toast.makeText(context, networkException.getMessage(), 
                        Toast.LENGTH_LONG).show();
            }
        };
        loader.execute((Void) null);
    }
    
    private void startDownloading(Context context, Button buyButton, String payKey) {
        // The book is recorded in the store datasource before the download is tried, so it stays
        // recorded even if the download cannot start; the caption then switches to save whatever
        // the outcome.
        storeBook();
        try {
            downloadData(context, payKey);
        } catch (IOException e) {
            Toast.makeText(context, "No space in storage, download is not started", 
                        Toast.LENGTH_LONG).show();
        }
        buyButton.setText(R.string.save_now);
        Activity activity = getActivity();
        // When the store tab's current fragment is a magazines fragment, it refreshes the user's
        // balance 1500 ms later.
        if(activity != null && activity instanceof MainActivity) {
            final Fragment fragment = ((MainActivity) activity)
                    .getCurrentFragment(Tabs.getIndex(Tabs.STORE));
            if(fragment != null && fragment instanceof AbstractMagazinesFragment)
                new Handler().postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        ((AbstractMagazinesFragment) fragment).updateUserBalance();
                    }
                }, 1500);
        }
    }
    
    /**
     * Does nothing unless there is a magazine, a non-empty PDF file name and a bound service. The
     * magazine id doubles as the download's unique id, and the pay key is null on the free,
     * balance and already-bought paths.
     */
    private void downloadData(final Context context, final String payKey) throws IOException {
        final String fileName = magazine == null ? 
                null : magazine.getPdfFileName();
        if(magazine != null && !TextUtils.isEmpty(fileName) && 
                downloadService != null) {
            final int uniqueId = Integer.parseInt(magazine.getBid());
            Request request = new Request();
            request.setUrl("http://shop.example/ppmadmin/change/download_signed.php");
            request.setTitle(fileName);
            request.setUniqueId(uniqueId);
            request.setPayKey(payKey);
            // Checked before addFile: once the record exists and the service is not yet
            // downloading, even a first download would look interrupted.
            if(downloadErrorHappened()) {
                // resume from the already downloaded part
                final File file = new File(ExternalStorage
                        .getTempFilePath(downloadDatasource.getTargetFileName(uniqueId)));
                // Resumes at the size of the temp file, so a 3,000,000-byte partial file makes the
                // request begin at byte 3,000,000; a missing file restarts at 0.
                request.setBeginBytes(file.exists() ? file.length() : 0);
            }
            // This record is what downloadErrorHappened later finds when the service is no longer
            // downloading this id, and what the service reads for the file name.
            downloadDatasource.addFile(uniqueId, fileName);
            downloadService.requestDownload(request);
            // The cover is fetched into the magazine's own directory off the UI thread,
            // independently of the PDF download.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final File magazineDir = new File(MagazineTools.getMagazinesDirectory(context), 
                            fileName);
                    Tools.downloadMagazineCover(magazineDir, 
                            magazine == null ? null : magazine.getCover());
                }
            }).start();
        };
    }
    
    /**
     * Scales the cached cover file to the dialog's cover dimensions, falling back to the no_cover
     * drawable when no bitmap can be produced.
     */
    private void setupBookCover(View resultView) {
        final File coverImage = CacheUtils.getCacheFile(magazine);
        final ImageView imageView = 
                (ImageView) resultView.findViewById(R.id.magazine_cover);
        final int imageWidth = 
                getResources().getDimensionPixelSize(R.dimen.details_cover_width);
        final int imageHeight = 
                getResources().getDimensionPixelSize(R.dimen.details_cover_height);
        final Bitmap coverBitmap = 
            BitmapUtils.getScaledBitmap(coverImage, imageWidth, imageHeight);
        if(coverBitmap != null)
            imageView.setImageBitmap(coverBitmap);
        else
            imageView.setImageResource(R.drawable.no_cover);
    }
    
    private void storeBook() {
        if(bookStoreDatasource != null && magazine != null)
            bookStoreDatasource.storeBook(magazine.getBid());
    }
    
    /**
     * An interrupted download is one with a stored file record for this id that the service is not
     * currently downloading, and an unbound service counts as not downloading. A non-numeric id is
     * logged and yields false.
     */
    private boolean downloadErrorHappened() {
        boolean result = false;
        if(downloadDatasource != null && magazine != null) {
            try {
                final int bookID = Integer.parseInt(magazine.getBid());
                final String fileName = 
                          downloadDatasource.getFileName(bookID);
                if(fileName != null)
                    if(downloadService == null || !downloadService.isDownloading(bookID))
                        result = true;
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(LOG_TAG, "Download service connected");
        // The cast requires the service's LocalBinder, so the bound service must run in this
        // process.
        downloadService = ((DownloadService.LocalBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d(LOG_TAG, "Disconnecting from download service");
        downloadService = null;
    }

}
