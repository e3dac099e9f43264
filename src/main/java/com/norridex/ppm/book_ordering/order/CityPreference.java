/*
 * A list preference whose choices come from a network request and are cached in the "cities"
 * SharedPreferences file, then reloaded from that cache when the preference is constructed.
 * Preferences can be chained parent to child. Every value change passes through the private
 * ChangeListener, which updates the summary, clears and disables the child, and then forwards to
 * any listener the caller supplied. Once a parent value is picked, the child starts with empty
 * choices until downloadValues fills it. A failed download shows a dialog offering retry or
 * cancel.
 */
package com.norridex.ppm.book_ordering.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.norridex.net.TaskLoader;
import com.norridex.net.gramedia.cities.AbstractCityRequest;
import com.norridex.ppm.R;
import com.norridex.ppm.book_ordering.model.city.AbstractCities;
import com.norridex.ppm.book_ordering.model.city.CityInterface;
import com.norridex.ppm.book_ordering.model.city.SubCity;
import com.util.download.HTTPRequest;
import com.util.download.NetworkException;

public class CityPreference extends ListPreference {

	/**
	 * Cache key suffixes, each prefixed with getKey(). The value and entry suffixes also get the
	 * item index appended, so for key "city" item 2 the value is stored under "citycity_value2".
	 */
	private static final String COUNT_OF_ITEMS = "count_of_items";
	private static final String CITY_VALUE = "city_value";
	private static final String CITY_ENTRY = "city_entry";
	private static final String PREF_CITIES = "cities";
	/**
	 * Summary shown whenever no value is selected.
	 */
	public static final String NOT_AVAILABLE = "N/A";

	/**
	 * Links are set only through setChildPreference. On download failure the parent link lets
	 * cancel reset the chain from the parent down.
	 */
	private CityPreference parentPreference;
	private CityPreference childPreference;
	private ChangeListener changeListener;
	/**
	 * The caller's listener is kept here because the overridden setter must not replace
	 * ChangeListener, which runs the chain logic first.
	 */
	private OnPreferenceChangeListener customChangeListener;

	public CityPreference(Context context) {
		super(context);
		initialize();
	}

	public CityPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		// The listener is installed through super because this class's own setter only stores the
		// custom listener.
		super.setOnPreferenceChangeListener(changeListener = new ChangeListener());

		int count;
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(PREF_CITIES, Context.MODE_PRIVATE);
		// A missing count reads as 0, so a preference that was never downloaded starts with empty
		// arrays rather than null ones.
		count = sharedPreferences.getInt(getKey() + COUNT_OF_ITEMS, 0);
		CharSequence[] entryValues = new CharSequence[count];
		CharSequence[] entries = new CharSequence[count];
		for (int i = 0; i < count; i++) {
			entryValues[i] = sharedPreferences.getString(getKey() + CITY_VALUE + i, "");
			entries[i] = sharedPreferences.getString(getKey() + CITY_ENTRY + i, "");
		}
		setEntryValues(entryValues);
		setEntries(entries);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		// Shows the label of the chosen entry, or N/A when no value is stored.
		setSummary(getValue() == null ? NOT_AVAILABLE : getEntry());
	}

	public void setChildPreference(CityPreference childPreference) {
		this.childPreference = childPreference;
		this.childPreference.parentPreference = this;
		// A parent without a value disables and empties its new child at once, so the child can't
		// be picked first.
		if (getValue() == null) childPreference.onParentValueChanged(null);
	}

	@Override
	public void setOnPreferenceChangeListener(OnPreferenceChangeListener onPreferenceChangeListener) {
		// The internal listener stays installed; this one is called after the chain has been
		// updated.
		customChangeListener = onPreferenceChangeListener;
	}

	/**
	 * Called by the parent's ChangeListener, and enabled only while the parent has a value.
	 * Clearing its own value goes through its own listener, which cascades null to any grandchild
	 * and notifies the custom listener. The choices are emptied afterwards.
	 */
	private void onParentValueChanged(String newValue) {
		setEnabled(newValue != null);
		changeListener.onPreferenceChange(this, null);
		setEntries(new CharSequence[0]);
		setEntryValues(new CharSequence[0]);
	}

	public <T extends AbstractCities> TaskLoader<T> downloadValues(final AbstractCityRequest<T> request, final DialogInterface.OnClickListener onRetryListener) {
		return downloadValues(request, onRetryListener, null);
	}

	/**
	 * The load starts immediately and the running loader is returned. onRetryListener is invoked
	 * when Retry is pressed, so it must be non-null whenever this dialog can appear.
	 */
	public <T extends AbstractCities> TaskLoader<T> downloadValues(final AbstractCityRequest<T> request,
	                                                               final DialogInterface.OnClickListener onRetryListener, final OnDataLoaded onDataLoaded) {
		TaskLoader<T> taskLoader = new TaskLoader<T>(getContext()) {

			@Override
			protected HTTPRequest getRequest() throws NetworkException {
				return request;
			}

			@Override
			protected boolean isCancelable() {
				return false;
			}

			@Override
			protected void onResult(AbstractCities result) {
				SharedPreferences sharedPreferences = CityPreference.this.getContext().getSharedPreferences(PREF_CITIES, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Removes the previously cached items, up to the old count, before the new list is
				// written.
				int count = sharedPreferences.getInt(getKey() + COUNT_OF_ITEMS, 0);
				for (int i = 0; i < count; i++) {
					editor.remove(getKey() + CITY_VALUE + i);
					editor.remove(getKey() + CITY_ENTRY + i);
				}
				editor.commit();
				CharSequence[] entryValues = new CharSequence[0];
				CharSequence[] entries = new CharSequence[0];
				// A null result leaves the choices empty.
				if (result != null) {
					entryValues = new CharSequence[result.getCities().size()];
					entries = new CharSequence[result.getCities().size()];
					editor.putInt(getKey() + COUNT_OF_ITEMS, result.getCities().size());
					for (int i = 0; i < result.getCities().size(); i++) {
						CityInterface city = (CityInterface) result.getCities().get(i);
						// For a SubCity the stored value is its code; for any other city it is the
						// name. The visible label is always the name.
						entryValues[i] = city instanceof SubCity ? ((SubCity) city).getCode() : city.getName();
						entries[i] = city.getName();
						editor.putString(getKey() + CITY_VALUE + i, (String) entryValues[i]);
						editor.putString(getKey() + CITY_ENTRY + i, (String) entries[i]);
					}
					editor.commit();
				}
				setEntryValues(entryValues);
				setEntries(entries);
				if (onDataLoaded != null) {
					onDataLoaded.onDataLoaded(true);
				}
			}

			@Override
			protected void onException(NetworkException ex) {
				// The dialog can't be dismissed, so the user must pick either retry or cancel.
				new AlertDialog.Builder(CityPreference.this.getContext())
						.setMessage(R.string.connection_error)
						.setCancelable(false)
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// With a parent, clearing the parent's value cascades down to
								// disable and empty this preference. Without a parent, this
								// preference is reset directly.
								if (parentPreference != null) {
									parentPreference.changeListener.onPreferenceChange(parentPreference, null);
								} else {
									setValue(null);
									setSummary(NOT_AVAILABLE);
									setEntries(new CharSequence[0]);
									setEntryValues(new CharSequence[0]);
								}
								// Fires the same callback with true as a successful load does.
								if (onDataLoaded != null) {
									onDataLoaded.onDataLoaded(true);
								}
							}
						})
						.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onRetryListener.onClick(dialog, which);
							}
						}).create().show();
			}
		};
		taskLoader.execute((Void) null);
		return taskLoader;
	}

	public interface OnDataLoaded {
		void onDataLoaded(boolean loadedData);
	}

	/**
	 * Static, and it reaches the chain fields by casting, so it works only on CityPreference
	 * instances. It returns true so ListPreference also accepts the chosen value.
	 */
	private static class ChangeListener implements OnPreferenceChangeListener {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			CityPreference cityPreference = (CityPreference) preference;
			if (newValue == null) {
				cityPreference.setValue(null);
				preference.setSummary(NOT_AVAILABLE);
			} else {
				cityPreference.setValue((String) newValue);
				cityPreference.setSummary(cityPreference.getEntry());
			}
			if (cityPreference.childPreference != null) {
				// A null value disables the child; either way, the child's value and choices are
				// cleared.
				cityPreference.childPreference.onParentValueChanged((String) newValue);
			}
			if (cityPreference.customChangeListener != null) {
				cityPreference.customChangeListener.onPreferenceChange(preference, newValue);
			}
			return true;
		}
	}

}
