/*
 * A preference row whose layout holds a cancel button and an order button. Clicks on either button
 * are forwarded to a Callback that the host sets.
 */
package com.norridex.ppm.book_ordering.order;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.norridex.ppm.R;

public class OrderButtonsPreference extends Preference {

	public interface Callback {
		void onCancel();
		void onOrder();
	}

	private Callback callback;

	public OrderButtonsPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OrderButtonsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OrderButtonsPreference(Context context) {
		super(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		// The inflated layout must contain both button ids. Clicks that arrive before a callback
		// is set do nothing.
		view.findViewById(R.id.bo_order_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onCancel();
				}
			}
		});
		view.findViewById(R.id.bo_order_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onOrder();
				}
			}
		});
		return view;
	}

	/**
	 * May be called before or after the view exists, because the click handlers read the field at
	 * click time.
	 */
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
}
