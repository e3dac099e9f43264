/*
 * Declares an abstract support-library Fragment base holding only a private log-tag constant.
 */
package com.norridex.ppm;

import android.support.v4.app.Fragment;

public abstract class AbstractCyrusBookFragment extends Fragment {

	private static final String LOG_TAG = AbstractCyrusBookFragment.class.getName();
	
}
