/*
 * Shows one category's magazines. It uses a list preloaded in its arguments, or loads the category
 * from the network by its id.
 */
package com.norridex.ppm.magazines.store;

import android.os.Bundle;

import com.norridex.model.Category;
import com.norridex.model.Magazine;
import com.norridex.net.magazines.GetMagazinesRequest;

import java.util.ArrayList;

public class CategoryFragment extends AbstractMagazinesListFragment {

	public static final String CATEGORY = "category";
	public static final String MAGAZINES = "magazines";

	private Category category;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		/* Use input from argument. */
		if (getArguments() != null) {
			ArrayList<Magazine> magazines = (ArrayList<Magazine>) getArguments()
					.getSerializable(MAGAZINES);
			category = (Category) getArguments().getSerializable(CATEGORY);
			// A non-empty preloaded list takes priority. An empty or absent list falls back to
			// loading by category. With neither, the grid stays empty.
			if (magazines != null && !magazines.isEmpty()) {
				onMagazinesLoaded(magazines);
			} else if (category != null) {
				startLoading(); // start loading!
			}
		}
	}

	@Override
	protected GetMagazinesRequest createRequest() {
		// category is non-null here, because startLoading is reached only when it was set.
		return new GetMagazinesRequest(getActivity(), category.getId());
	}
}
