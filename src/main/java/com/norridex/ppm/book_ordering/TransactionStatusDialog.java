/*
 * Shows a fetched transaction status in a dialog. newInstance stores the status as a serialized
 * argument, and onCreateView reads it back, dismissing the dialog if it is missing. Otherwise it
 * fills ten text views from the status: invoice, penerima, tujuan, kurir, resi, pesan, and four
 * dates taken from its getTransactionDates object. A close button dismisses the dialog.
 */
package com.norridex.ppm.book_ordering;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norridex.model.BOTransactionStatus;
import com.norridex.ppm.R;

public class TransactionStatusDialog extends DialogFragment {

    private static final String LOG_TAG = TransactionStatusDialog.class.getName();

    /**
     * Shared by newInstance and onCreateView; the two must match for the status to be found.
     */
    private static final String INTENT_TRANSACTION_STATUS = "transactionStatus";

    /**
     * Keeping the status in the arguments bundle lets the framework restore it if the dialog is
     * recreated.
     */
    public static TransactionStatusDialog newInstance(BOTransactionStatus transactionStatus) {
        TransactionStatusDialog fragment = new TransactionStatusDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable(INTENT_TRANSACTION_STATUS, transactionStatus);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.bo_transaction_status, parent);

        BOTransactionStatus transactionStatus = getArguments() == null ? null : (BOTransactionStatus) getArguments().getSerializable(INTENT_TRANSACTION_STATUS);

        // A null status means the dialog was not built through newInstance.
        if (transactionStatus == null) {
            Log.e(LOG_TAG, "The transaction status is not set to arguments of fragment dialog.");
            dismiss();
        } else {
            // The title comes from a fixed string resource, not from the status data.
            getDialog().setTitle(R.string.bo_transaction_status);

            ((TextView) root.findViewById(R.id.ts_invoice)).setText(transactionStatus.getInvoice());
            ((TextView) root.findViewById(R.id.ts_penerima)).setText(transactionStatus.getPenerima());
            ((TextView) root.findViewById(R.id.ts_tujuan)).setText(transactionStatus.getTujuan());
            ((TextView) root.findViewById(R.id.ts_kurir)).setText(transactionStatus.getKurir());
            ((TextView) root.findViewById(R.id.ts_resi)).setText(transactionStatus.getResi());

            ((TextView) root.findViewById(R.id.ts_pemesanan)).setText(transactionStatus.getTransactionDates().getPemesanan());
            ((TextView) root.findViewById(R.id.ts_pembayaran)).setText(transactionStatus.getTransactionDates().getPembayaran());
            ((TextView) root.findViewById(R.id.ts_proses)).setText(transactionStatus.getTransactionDates().getProses());
            ((TextView) root.findViewById(R.id.ts_berangkat)).setText(transactionStatus.getTransactionDates().getBerangkat());
            ((TextView) root.findViewById(R.id.ts_pesan)).setText(transactionStatus.getPesan());

            // This close button is the only way to leave the dialog other than dismissing it by
            // the usual dialog means.
            root.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        return root;
    }
}
