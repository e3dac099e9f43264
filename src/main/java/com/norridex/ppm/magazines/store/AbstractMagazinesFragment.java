/*
 * Base for magazine store screens: it shows the user's balance, refreshes that text whenever the
 * "balance" preference changes, and opens UserAccountActivity when the balance is tapped. When a
 * magazine is chosen, it fetches that magazine's details over the network and shows them in
 * MagazinesDetailsDialog. It can also refresh the balance on demand. Both requests go through the
 * shared loader field, which onDestroy cancels if the task is unfinished. Subclasses build their
 * arguments with createArgs so the newest magazines travel under ARG_NEWEST_MAGAZINES.
 */
package com.norridex.ppm.magazines.store;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.norridex.model.Magazine;
import com.norridex.model.MagazineList;
import com.norridex.net.TaskLoader;
import com.norridex.net.magazines.GetBalanceRequest;
import com.norridex.net.magazines.GetMagazineDetailsRequest;
import com.norridex.ppm.AbstractCyrusBookFragment;
import com.norridex.ppm.AppConstants;
import com.norridex.ppm.R;
import com.norridex.ppm.account.UserAccountActivity;
import com.util.download.HTTPRequest;
import com.util.download.NetworkException;

public abstract class AbstractMagazinesFragment extends AbstractCyrusBookFragment implements
		OnSharedPreferenceChangeListener {

	/**
	 * Bundle key used by createArgs; ClassicMagazineStoreFragment reads the newest magazines back
	 * under it.
	 */
	protected final static String ARG_NEWEST_MAGAZINES = "newestMagazines";
	/**
	 * Holds only the most recently started task. Starting another replaces the reference without
	 * cancelling the earlier one, so onDestroy can cancel only the latest.
	 */
	protected TaskLoader<?> loader;
	private TextView mBalanceView;
	private View loadingView;

	protected static Bundle createArgs(MagazineList newestMagazines) {
		Bundle args = new Bundle();
		args.putSerializable(ARG_NEWEST_MAGAZINES, newestMagazines);
		return args;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The layout must contain loading_view and txt_balance; a missing id leaves a null here
		// and the next call fails.
		loadingView = view.findViewById(R.id.loading_view);
		// The no-op listener makes the overlay consume taps, so views beneath it get no clicks
		// while a request runs.
		loadingView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Avoid clicking view (loadingView);
			}
		});

		mBalanceView = (TextView) view.findViewById(R.id.txt_balance);
		// Sets the initial text. Later changes arrive through onSharedPreferenceChanged while the
		// listener is registered.
		mBalanceView.setText(AppConstants.showBalance(getActivity()));
		mBalanceView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),
						UserAccountActivity.class));
			}
		});

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// register an event listener
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		sp.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStop() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		sp.unregisterOnSharedPreferenceChangeListener(this);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Only an unfinished task is cancelled; a finished one is left as it is.
		if (loader != null
				&& loader.getStatus() != AsyncTask.Status.FINISHED) {
			loader.cancel(true);
			loader = null;
		}
		super.onDestroy();
	}

	protected View getLoadingView() {
		return loadingView;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the "balance" key matters. The activity check covers a callback that arrives after
		// the fragment has detached.
		if ("balance".equals(key)) {
			if (getActivity() != null) {
				mBalanceView.setText(AppConstants.showBalance(getActivity()));
			}
		}
	}

	public void onMagazineSelected(final Context context,
			final String magazineID, final String purchased) {
		// Uses loadingView as the progress overlay while the details request runs.
		loader = new TaskLoader<Magazine>(context, loadingView) {

			@Override
			protected HTTPRequest<Magazine> getRequest() {
				return new GetMagazineDetailsRequest(magazineID);
			}

			@Override
			protected void onResult(Magazine magazine) {
				// The purchased value comes from the tapped list item and is copied onto the
				// fetched details before the dialog shows them.
				magazine.setPurchased(purchased);
				MagazinesDetailsDialog
						.createInstance(magazine)
						.show(getFragmentManager(),
								MagazinesDetailsDialog.class.getName());
			}

			@Override
			protected void onException(NetworkException e) {
				// Any network failure shows the generic connection_error text, not the exception
				// message.
				String errorMessage = getResources().getString(
						R.string.connection_error);
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG)
						.show();
			}
		};
		loader.execute((Void) null);
	}

	public void updateUserBalance() {
		if (getActivity() != null) {
			// This loader has no loading view; progress is described by getLoadMessage instead.
			loader = new TaskLoader<String>(getActivity()) {

				@Override
				protected String getLoadMessage() {
					return "Updating Balance...";
				}

				@Override
				protected HTTPRequest<String> getRequest()
						throws NetworkException {
					return new GetBalanceRequest(getActivity());
				}

				@Override
				protected void onResult(String result) {
					// The result arrives asynchronously, so the UI is skipped once the fragment is
					// detached or its view is gone. The returned string is not shown; the text is
					// re-read through AppConstants.showBalance.
					if (isDetached() || getView() == null) {
						return;
					} else {
						Toast.makeText(
								getActivity(),
								"Buku sedang di-download. Anda bisa cek download melalui Download icon Android Anda.",
								Toast.LENGTH_LONG).show();

						if (mBalanceView != null) {
							mBalanceView.setText(AppConstants
									.showBalance(getView().getContext()));
						}
					}
				}

				@Override
				protected void onException(NetworkException e) {
					// Unlike the details request, this shows the exception's own message, and only
					// while an activity is attached.
					if (getActivity() != null) {
						Toast.makeText(getActivity(), e.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				}
			};
			loader.execute((Void) null);
		}
	}

}
