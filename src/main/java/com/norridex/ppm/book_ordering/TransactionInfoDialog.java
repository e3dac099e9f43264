/*
 * Shows one book order in a dialog, with its order time as the title, a delivery button labelled
 * with the delivery cost, a grid of the ordered books and a button that fetches the order's
 * status. newInstance stores the transaction and the book list as serialized arguments, and
 * onCreateView reads them back, dismissing the dialog if either is absent. Taps open nested
 * dialogs through the child fragment manager for delivery details or the tapped book. For status,
 * a TaskLoader fetches the status in the background first, and a network failure shows a toast
 * instead.
 */
package com.norridex.ppm.book_ordering;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.norridex.model.BOTransactionStatus;
import com.norridex.net.TaskLoader;
import com.norridex.net.gramedia.GetTransactionStatusRequest;
import com.norridex.ppm.R;
import com.norridex.ppm.book_ordering.model.BookDetails;
import com.norridex.ppm.book_ordering.model.TransactionInfo;
import com.util.download.HTTPRequest;
import com.util.download.NetworkException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TransactionInfoDialog extends DialogFragment {

  private static final String LOG_TAG = TransactionInfoDialog.class.getName();

  /**
   * These keys are shared by newInstance and onCreateView; if one side changes alone, the
   * arguments read back as null and the dialog dismisses itself.
   */
  private static final String INTENT_TRANSACTION = "transaction";
  private static final String INTENT_BOOKS = "books";

  /**
   * Gives the day, month and four-digit year separated by dots, then the time.
   */
  private static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

  /**
   * Passing data through the arguments bundle rather than fields lets the fragment framework
   * restore it when the dialog is recreated.
   */
  public static TransactionInfoDialog newInstance(TransactionInfo transaction,
      ArrayList<BookDetails> books) {
    TransactionInfoDialog fragment = new TransactionInfoDialog();
    Bundle bundle = new Bundle();
    bundle.putSerializable(INTENT_TRANSACTION, transaction);
    bundle.putSerializable(INTENT_BOOKS, books);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.bo_transaction_dialog, parent);

    // getArguments() is null when the fragment was built without newInstance, so both reads fall
    // back to null and take the dismiss branch below.
    final TransactionInfo transaction = getArguments() == null ? null : (TransactionInfo) getArguments().getSerializable(INTENT_TRANSACTION);
    ArrayList<BookDetails> books = getArguments() == null ? null : (ArrayList<BookDetails>) getArguments().getSerializable(INTENT_BOOKS);

    // Both values are required, because the title, delivery button and grid all read from them.
    if (transaction == null || books == null) {
      Log.e(LOG_TAG, "The book details is not set to arguments of fragment dialog.");
      dismiss();
    } else {
      // Hours print from 00 to 23; 14:05:09 shows as 14:05:09.
      getDialog().setTitle(DATE_FORMATTER.format(transaction.getOrderDate()));

      final Button deliveryDetails = (Button) root.findViewById(R.id.transaction_delivery_details);

      // The delivery_details string resource is formatted with the delivery cost as its argument.
      deliveryDetails.setText(getString(R.string.delivery_details, transaction.getDeliveryData().getCost()));
      deliveryDetails.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Using the child fragment manager shows the delivery dialog nested inside this dialog
          // rather than beside it.
          FragmentManager fragmentManager = getChildFragmentManager();
          TransactionDeliveryDialog dialog = TransactionDeliveryDialog.newInstance(transaction.getDeliveryData());
          dialog.show(fragmentManager, "delivery_details");
        }
      });
      root.findViewById(R.id.transaction_status).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showTransactionStatus(transaction.getTransactionId());
        }
      });

      BooksGridView gridView = (BooksGridView) root.findViewById(R.id.transaction_books);

      gridView.setAdapter(new BookDataAdapter(getActivity(), books));
      gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          FragmentManager fragmentManager = getChildFragmentManager();
          // The adapter holds the list passed to it, so the item at the tapped position is the
          // matching BookDetails.
          BookDetailsDialog dialog = BookDetailsDialog.newInstance((BookDetails) parent.getAdapter().getItem(position), true);
          dialog.show(fragmentManager, "book_details");
        }
      });
      root.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismiss();
        }
      });
    }

    return root;
  }

  /**
   * Builds a one-off loader for the given ID, and execute() starts it; the result or error is
   * handled in the callbacks below.
   */
  private void showTransactionStatus(final String transactionID) {
    final TaskLoader<BOTransactionStatus> loader = new TaskLoader<BOTransactionStatus>(getActivity()) {

      @Override
      protected String getLoadMessage() {
        return "Please wait...";
      }

      @Override
      protected HTTPRequest<BOTransactionStatus> getRequest() throws NetworkException {
        return new GetTransactionStatusRequest(TransactionInfoDialog.this.getActivity(), transactionID);
      }

      @Override
      protected void onResult(BOTransactionStatus result) {
        // The result arrives later, so it is shown only if this dialog still has an activity and
        // is not detached.
        if (TransactionInfoDialog.this.getActivity() != null && !TransactionInfoDialog.this.isDetached()) {
          TransactionStatusDialog dialog = TransactionStatusDialog.newInstance(result);
          dialog.show(TransactionInfoDialog.this.getChildFragmentManager(), "transaction_status");
        }
      }

      @Override
      protected void onException(NetworkException e) {
        // Without an activity there is no context for the toast, so the error is then dropped
        // silently.
        if (TransactionInfoDialog.this.getActivity() != null) {
          Log.e(LOG_TAG, "Failed to get currency code.", e);
          Toast.makeText(TransactionInfoDialog.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
      }

    };

    // The loader takes no input, so a single null Void is passed.
    loader.execute((Void) null);

  }

}
