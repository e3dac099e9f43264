/*
 * Builds the settings screen from the preference XML and fills the magazine style list with labels
 * from a string array and the fixed values "0" and "1". It also sets up the magazine location
 * entry, which looks for a second storage root beside the primary one. When both roots exist and
 * the primary is mounted, that entry opens MagazineLocationActivity with the two roots. isNewStyle
 * lets other code read the chosen style, which defaults to the new one when nothing is stored.
 */
package com.norridex.ppm.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.norridex.ppm.R;
import com.norridex.ppm.helpers.FileSystem;

import java.io.File;

public class SettingsActivity extends PreferenceActivity
{
    private static final String MAGAZINES_STYLE_OLD = "0";
    private static final String MAGAZINES_STYLE_NEW = "1";
    
    public static final String PREF_STYLE_MAGAZINE_STORE_TYPE = "magazine_store_style";
    public static final String PREF_MAGAZINE_LOCATION = "magazine_location";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.settins);
        
        CharSequence[] styles = getResources().getStringArray(R.array.settings_style);
        
        // Values pair with labels by position, so the first label in R.array.settings_style maps
        // to the old style "0" and the second to the new style "1".
        CharSequence[] values = new CharSequence[]{ MAGAZINES_STYLE_OLD, MAGAZINES_STYLE_NEW };
        
        final ListPreference listPreference = (ListPreference) findPreference(PREF_STYLE_MAGAZINE_STORE_TYPE);
        listPreference.setEntries(styles);
        listPreference.setEntryValues(values);
        // Shows the stored choice, or "1" if nothing is stored yet, with its label as the summary.
        listPreference.setValue(getMagazineStyle(this));
        listPreference.setSummary(listPreference.getEntry());
        
        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                if(newValue != null)
                {
                    listPreference.setValue((String) newValue);
                    preference.setSummary(listPreference.getEntry());
                    
                    PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit().putString(PREF_STYLE_MAGAZINE_STORE_TYPE, (String) newValue);
                }
                // Returning true lets the preference accept the new value.
                return true;
            }
        });
        
        initMagazineLocation();
    }
    
    private void initMagazineLocation()
    {
        Preference magazineLocation = findPreference(PREF_MAGAZINE_LOCATION);
        
        // The primary shared storage counts as internal, and the first listed storage directory
        // that differs from it counts as external.
        final File internalStorage = Environment.getExternalStorageDirectory();
        File externalStorage = null;
        
        if(internalStorage != null)
        {
            for(String potentialExternalStorage : FileSystem.getStorageDirectories())
            {
                File potentialExternalFile = new File(potentialExternalStorage);
                if(!internalStorage.equals(potentialExternalFile))
                {
                    externalStorage = potentialExternalFile;
                    break;
                }
            }
        }
        
        // The entry is clickable only with two distinct roots and primary storage mounted, so the
        // click listener never passes a null root to MagazineLocationActivity.
        magazineLocation.setEnabled(internalStorage != null && externalStorage != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        
        // A final copy is needed for the anonymous listener to capture the value.
        final File finalExternalStorage = externalStorage;
        
        magazineLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                startActivity(
                        new Intent(SettingsActivity.this, MagazineLocationActivity.class)
                            .putExtra(MagazineLocationActivity.PARAM_INTERNAL_STORAGE, internalStorage)
                            .putExtra(MagazineLocationActivity.PARAM_EXTERNAL_STORAGE, finalExternalStorage));
                SettingsActivity.this.finish();
                return true;
            }
        });
    }
    
    
    public static boolean isNewStyle(Context context)
    {
        return MAGAZINES_STYLE_NEW.equals(getMagazineStyle(context));
    }
    
    private static String getMagazineStyle(Context context)
    {
        // Falls back to the new style when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_STYLE_MAGAZINE_STORE_TYPE, MAGAZINES_STYLE_NEW);
    }
}
