/*
 * Dialog fragment that shows a transaction's delivery details. newInstance stores the DeliveryData
 * as a serializable argument, which stays with the fragment if it is recreated. onCreateView reads
 * the data back, fills one text view per field and makes the close button dismiss the dialog.
 * Without that argument the dialog logs an error and dismisses itself, so callers should build it
 * through newInstance.
 */
package com.norridex.ppm.book_ordering;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norridex.ppm.R;
import com.norridex.ppm.book_ordering.model.DeliveryData;

public class TransactionDeliveryDialog extends DialogFragment {
	
	private static final String LOG_TAG = TransactionDeliveryDialog.class.getName();
	/**
	 * Argument key, shared by newInstance and onCreateView.
	 */
	private static final String INTENT_DELIVERY_DATA = "deliveryDAta";
	
	public static TransactionDeliveryDialog newInstance(DeliveryData deliveryData) {
		TransactionDeliveryDialog dialog = new TransactionDeliveryDialog();
		Bundle args = new Bundle();
		args.putSerializable(INTENT_DELIVERY_DATA, deliveryData);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		ViewGroup container = (ViewGroup)layoutInflater.inflate(R.layout.bo_delivery_details, viewGroup);
		DeliveryData deliveryData = getArguments() == null ? null : (DeliveryData)getArguments().getSerializable(INTENT_DELIVERY_DATA);
		// With no arguments or no stored data, the dialog dismisses itself but still returns the
		// inflated, unfilled view.
		if (deliveryData == null) {
			Log.e(LOG_TAG, "The delivery details is not set to arguments of fragment dialog.");
			dismiss();
		} else {
			// The title is set only when data is present.
			getDialog().setTitle(R.string.bo_delivery_details);
			((TextView)container.findViewById(R.id.transaction_name)).setText(deliveryData.getCustomerName());
			((TextView)container.findViewById(R.id.transaction_email)).setText(deliveryData.getCustomerEmail());
			((TextView)container.findViewById(R.id.transaction_state)).setText(deliveryData.getCustomerState());
			((TextView)container.findViewById(R.id.transaction_city)).setText(deliveryData.getCustomerCity());
			((TextView)container.findViewById(R.id.transaction_address)).setText(deliveryData.getCustomerAddress());
			((TextView)container.findViewById(R.id.transaction_phone)).setText(deliveryData.getCustomerPhone());
			((TextView)container.findViewById(R.id.transaction_courier)).setText(deliveryData.getCourier());
			((TextView)container.findViewById(R.id.transaction_cost)).setText(deliveryData.getCost());
			((TextView)container.findViewById(R.id.transaction_note)).setText(deliveryData.getNote());
			
			container.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});
		}
		return container;
	}
}
