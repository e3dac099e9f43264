/*
 * Fetches the account's order history through a signed form POST and turns the JSON reply into a
 * list of transactions, newest first. The constructor computes a date stamp and a signature from
 * it once, and getParams sends both, so the pair always matches. decodeEntity reads objects under
 * numbered keys, hands each one to parseTransaction, sorts the list by order date and stores it
 * with setResult. Any JSON error, date parse error or server-reported error reaches the caller as
 * an IOException.
 */
package com.norridex.net.gramedia;

import android.content.Context;
import android.util.Log;

import com.norridex.model.BookData;
import com.norridex.net.AbstractHttpRequest;
import com.norridex.ppm.AppConstants;
import com.norridex.ppm.book_ordering.model.DeliveryData;
import com.norridex.ppm.book_ordering.model.TransactionInfo;
import com.norridex.utils.SignatureTool;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTransactionsRequest extends AbstractHttpRequest<List<TransactionInfo>> {

    private static final String LOG_TAG = GetTransactionsRequest.class.getName();
    /**
     * The pattern uses a 24-hour clock with seconds, so a "date" value without a time part makes
     * parse throw ParseException, and decodeEntity turns that into an IOException.
     */
    private static final SimpleDateFormat DATE_FORMATTER
            = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Context context;
    /**
     * Set once in the constructor together with signature, so reusing this object later sends the
     * same stamp.
     */
    private String currentDate;
    private String signature;

    public GetTransactionsRequest(final Context context) throws NetworkException {
        super("http://ppm.bookshop.example/ppmadmin/change/credit_card.php");
        this.context = context;
        currentDate = SignatureTool.getCurrentDate();
        // The signature is derived from this exact currentDate string, so both must be sent in the
        // same request.
        signature = SignatureTool.generateSignature(context, currentDate);
        // Seeds the result with an empty list before any reply is decoded; decodeEntity replaces
        // it only on success.
        setResult(new ArrayList<TransactionInfo>());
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
                // Keys use bracket notation such as "secure[clientid]", which the server reads as
                // nested form fields.
                Map<String, String> params = new HashMap<String, String>();
                params.put("secure[clientid]", AppConstants.getClientID(context));
                params.put("secure[signature]", signature);
                params.put("secure[current_date]", currentDate);
                params.put("data[history]", "true");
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
    public void decodeEntity(HttpEntity entity, long downloadedBytes) throws
            NetworkException, IOException {
        String responseString = decodeString(entity);
        List<TransactionInfo> transactionInfos = new ArrayList<TransactionInfo>();
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            // getString throws JSONException when "error" is absent, which becomes an IOException
            // below.
            String error = jsonObject.getString("error");
            // Only the text "false", in any letter case, counts as success; any other value, for
            // example "0", goes to the failure branch.
            if ("false".equalsIgnoreCase(error)) {
                // Transactions are keyed "0", "1", ...; the first missing key ends the list
                int index = 0;
                while (true) {
                    JSONObject transactionObject;
                    try {
                        // The post-increment looks up "0" first, then "1", and so on; with keys
                        // "0" and "2" only "0" is read, because the missing "1" ends the loop. A
                        // non-object value under a key also throws and ends the list.
                        transactionObject = jsonObject.getJSONObject(String.valueOf(index++));
                    } catch (JSONException e) {
                        break;
                    }
                    // An exception from parseTransaction is not caught inside the loop, so one
                    // malformed transaction fails the whole decode.
                    transactionInfos.add(parseTransaction(transactionObject));
                }

                // Negating compareTo gives descending order: a transaction with a later date sorts
                // before one with an earlier date.
                Collections.sort(transactionInfos, new Comparator<TransactionInfo>() {
                    @Override
                    public int compare(TransactionInfo lhs, TransactionInfo rhs) {
                        if (lhs.getOrderDate() == null) {
                            return 0;
                        } else {
                            return lhs.getOrderDate().compareTo(rhs.getOrderDate()) * -1;
                        }
                    }
                });
                setResult(transactionInfos);
            } else {
                // This IOException is not a JSONException or ParseException, so it passes the
                // catch blocks below unchanged.
                throw new IOException("Ordering error");
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        } catch (ParseException e) {
            throw new IOException(e.getMessage(), e);
        }
        // The raw reply is logged only when decoding succeeded, because every failure path throws
        // first.
        Log.d(LOG_TAG, responseString);
    }

    /**
     * Builds one transaction from its id, its parsed date, its "books" array and its "delivering"
     * object; any missing key throws.
     */
    private TransactionInfo parseTransaction(JSONObject transaction) throws JSONException,
            ParseException {
        TransactionInfo transactionInfo = new TransactionInfo();
        transactionInfo.setTransactionId(transaction.getString("transaction_id"));
        transactionInfo.setOrderDate(DATE_FORMATTER.parse(transaction.getString("date")));

        // "books" holds JSON as a string, so it is read with getString and parsed a second time.
        String bookObjData = transaction.getString("books");
        JSONArray bookObjectArray = new JSONArray(bookObjData);
        for (int i = 0; i < bookObjectArray.length(); i++) {
            // Each entry must itself be an array of the form ["ean","price"], for example
            // [["E1","P1"],["E2","P2"]] gives two books.
            JSONArray bookObject = bookObjectArray.getJSONArray(i);
            BookData bookData = new BookData();
            transactionInfo.getBooks().add(bookData);
            bookData.setEan(bookObject.getString(0));
            bookData.setPrice(bookObject.getString(1));
        }

        String deliveryObjData = transaction.getString("delivering");
        JSONObject deliveryObject = new JSONObject(deliveryObjData);
        // Fills the DeliveryData that transactionInfo already holds, in place, instead of creating
        // a new one.
        DeliveryData deliveryData = transactionInfo.getDeliveryData();
        deliveryData.setCost(deliveryObject.getString("cost"));
        deliveryData.setCustomerName(deliveryObject.getString("name"));
        deliveryData.setCustomerEmail(deliveryObject.getString("email"));
        deliveryData.setCustomerState(deliveryObject.getString("state"));
        deliveryData.setCustomerCity(deliveryObject.getString("city"));
        deliveryData.setCustomerAddress(deliveryObject.getString("address"));
        deliveryData.setCustomerPhone(deliveryObject.getString("phone"));
        deliveryData.setCourier(deliveryObject.getString("courier"));
        // Every delivery key is required; for example, a missing "note" throws JSONException and
        // fails the whole reply.
        deliveryData.setNote(deliveryObject.getString("note"));

        return transactionInfo;
    }
}
