/*
 * Container for the classic store tab. On first creation it pushes the all-categories list into
 * its child frame, then, if newest magazines were passed in, a CategoryFragment on top of that
 * list. Back presses pop this child back stack until only the first entry remains.
 */
package com.norridex.ppm.magazines.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norridex.model.Magazine;
import com.norridex.model.MagazineList;
import com.norridex.ppm.OnBackPressedListener;
import com.norridex.ppm.R;

import java.util.ArrayList;

public class ClassicMagazineStoreFragment extends AbstractMagazinesFragment
		implements OnBackPressedListener {

	/**
	 * Arguments are built with createArgs; a null newestMagazines simply skips the
	 * newest-magazines page.
	 */
	public static ClassicMagazineStoreFragment getInstance(
			MagazineList newestMagazines) {
		ClassicMagazineStoreFragment fragment = new ClassicMagazineStoreFragment();
		fragment.setArguments(createArgs(newestMagazines));
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fmt_classic_magazines_layout,
				null);

		// Only on first creation; after a restore, the child fragment manager brings back its own
		// fragments.
		if (savedInstanceState == null) {
			// show the list of all categories first
			getChildFragmentManager()
					.beginTransaction()
					.setTransitionStyle(FragmentTransaction.TRANSIT_NONE)
					.replace(R.id.frame_id, new ClassicAllCategoriesFragment())
					.addToBackStack(null).commit();

			// try to show the newest magazines!
			if (getArguments() != null) {
				MagazineList newestMagazines = (MagazineList) getArguments()
						.getSerializable(ARG_NEWEST_MAGAZINES);
				if (newestMagazines != null) {
					Fragment fragment = new CategoryFragment();

					// fill fragment with data
					fragment.setArguments(new Bundle());
					fragment.getArguments().putSerializable(
							CategoryFragment.MAGAZINES,
							(ArrayList<Magazine>) newestMagazines.getBooklist());

					// show the newest magazines
					getChildFragmentManager()
							.beginTransaction()
							.setTransitionStyle(FragmentTransaction.TRANSIT_NONE)
							.replace(R.id.frame_id, fragment).addToBackStack(null).commit();
				}
			}
		}

		return view;
	}

	@Override
	public boolean onBackPressedEvent() {
		boolean isConsumed = false;
		// first view, we need to let Activity to continue for this event.
		if (getChildFragmentManager().getBackStackEntryCount() > 1) {
			getChildFragmentManager().popBackStack();
			isConsumed = true;
		} else {
			// return false, so the Activity handles the event
		}
		return isConsumed;
	}

}
