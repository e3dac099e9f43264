/*
 * Adapts a list of magazines for display: the base adapter supplies each row view, and then
 * promotion ribbon images for that row's magazine are set into the row's ribbons layout.
 */
package com.norridex.ppm.magazines.store;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norridex.model.Magazine;
import com.norridex.ppm.AbstractDataAdapter;
import com.norridex.ppm.R;
import com.norridex.ppm.helpers.Promotions;

import java.util.List;

public class MagazinesAdapter extends AbstractDataAdapter<Magazine> {

	public MagazinesAdapter(Context context, List<Magazine> bookList) {
		super(context, bookList);
	}

	@Override
	public View getView(int position, View bookDataView, ViewGroup parent) {
		// The base class builds or reuses the row; the ribbons are then set up again for the
		// magazine at this position on every call.
		View view = super.getView(position, bookDataView, parent);
		Promotions.setupRBImages(getItem(position), (ViewGroup)view.findViewById(R.id.ribbons_layout));
		
		return view;
	}

}
