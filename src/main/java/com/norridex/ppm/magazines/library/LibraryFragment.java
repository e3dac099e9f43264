/*
 * Shows the magazines found on storage as covers on a BookshelfView, newest first, along with the
 * user's balance. Each resume rescans the "PpmIndobook" folder in every storage directory and in
 * the destination storage, removes duplicates by id, sorts the result and notifies the adapter. On
 * the first start the bundled "initial" assets are copied on a worker thread, and a Handler brings
 * the reload back to the UI thread when the copy ends. A click opens the magazine in the reader, a
 * long press asks before deleting its files, and a preference listener keeps the balance text
 * current.
 */
package com.norridex.ppm.magazines.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norridex.ppm.AbstractCyrusBookFragment;
import com.norridex.ppm.AppConstants;
import com.norridex.ppm.R;
import com.norridex.ppm.account.UserAccountActivity;
import com.norridex.ppm.helpers.FileSystem;
import com.norridex.ppm.curl.MagazineCURLReaderActivity;
import com.norridex.ppm.util.MagazineTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LibraryFragment extends AbstractCyrusBookFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Width to height ratio for a cover cell, so a cell 200 pixels high is 139 pixels wide.
     */
    private static final float WIDTH_ITEM_RATIO = 0.6956522f;

    /**
     * Preference flag that stops the first-run asset copy from being started again.
     */
    public static final String KEY_INITIAL_BOOKS_COPIED = "initial_books_loaded";

    private ImageAdapter magazineAdapter;
    /**
     * The adapter and the click listeners both index this list by position; reloadMagazines
     * refills this same list object rather than replacing it.
     */
    private List<Magazine> magazines = new ArrayList<Magazine>();

    private TextView mBalanceView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The adapter is created here so it exists before onCreateView sets it on the grid;
        // onDetach clears it again.
        this.magazineAdapter = new ImageAdapter(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fmt_library, null);

        // show the current balance
        this.mBalanceView = (TextView) v.findViewById(R.id.txt_balance);
        this.mBalanceView.setText(AppConstants.showBalance(getActivity()));
        this.mBalanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), UserAccountActivity.class));
            }
        });
        // The listener is registered here, and onDestroyView removes it, so balance changes update
        // mBalanceView only while the view exists.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

        final BookshelfView libraryView = (BookshelfView) v.findViewById(R.id.library_view);
        libraryView.setAdapter(this.magazineAdapter);
        libraryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openFile(LibraryFragment.this.magazines.get(position));
            }
        });
        libraryView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                Activity activity = getActivity();
                if (activity != null) {
                    promptDelete(activity, LibraryFragment.this.magazines.get(position));
                }
                // Returning true consumes the long press, so no item click is also delivered.
                return true;
            }
        });

        // A Handler built with no looper argument is bound to the thread that creates it, here the
        // UI thread, so the worker thread's message leads to a reload on the UI thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The copy can finish after the fragment has left its activity, and in that case
                // the reload is skipped.
                if (getActivity() != null && !isDetached()) {
                    reloadMagazines(getActivity());
                }
            }
        };

        // copy the bundled magazines once, on first start
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (!sp.getBoolean(KEY_INITIAL_BOOKS_COPIED, false)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileSystem.copyAssets(getActivity().getAssets(), "initial", MagazineTools.getMagazinesDirectory(getActivity()));
                    handler.sendEmptyMessage(0);
                }
            }).start();
            // The flag is written as soon as the thread starts, not when the copy ends, so the
            // copy is started on one launch only.
            sp.edit().putBoolean(KEY_INITIAL_BOOKS_COPIED, true).commit();
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rescanning on each resume makes files added or removed while the screen was away show
        // up.
        reloadMagazines(getActivity());
    }

    @Override
    public void onDetach() {
        this.magazineAdapter = null;
        super.onDetach();
    }

    private void reloadMagazines(final Context context) {
        // In a HashSet, Magazine equality is by name and add keeps the first copy, so an id found
        // on external storage wins over the same id found in internal storage.
        final Set<Magazine> rawMagazines = new HashSet<Magazine>();
        MagazineTools.OnMagazineListener magazineListener = new MagazineTools.OnMagazineListener() {
            @Override
            public void onMagazineDetected(String id, File image, File data, Long lastModified) {
                // lastModified is unboxed into the long field, so the listener must not pass null.
                rawMagazines.add(new Magazine(id, image, data, lastModified));
            }
        };

        // search the external storage magazines
        for (String directory : FileSystem.getStorageDirectories()) {
            // Each storage directory is searched only in its "PpmIndobook" subfolder.
            MagazineTools.searchMagazines(new File(directory, "PpmIndobook"), magazineListener);
        }

        // search the internal storage magazines
        String destinationStorage = AppConstants.showDestinationStorage(context);
        if ("internal".equals(AppConstants.flag_sdcard)) {
        }

        File internalDir = new File(destinationStorage, "PpmIndobook");
        MagazineTools.searchMagazines(internalDir, magazineListener);

        // copy the new magazines over
        this.magazines.clear();
        this.magazines.addAll(rawMagazines);
        // compareTo sorts by lastModified in descending order, so the newest magazine is at
        // position 0.
        Collections.sort(this.magazines);

        // notify the observers about the new content
        if (this.magazineAdapter != null) {
            this.magazineAdapter.notifyDataSetChanged();
        }
    }


    private void promptDelete(Activity activity, final Magazine magazine) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.delete_magazine_confirmation)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The data file is deleted only if the image was deleted first, and a
                        // failure at either step shows the error toast; the list is reloaded in
                        // both cases.
                        if (new File(magazine.image.getPath()).delete() && new File(magazine.data.getPath()).delete()) {
                            Toast.makeText(getActivity(), R.string.delete_magazine_success, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.delete_magazine_error, Toast.LENGTH_LONG).show();
                        }
                        reloadMagazines(activity);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
        dialog.show();
    }

    public void openFile(Magazine magazine) {
        // The plain file path, with no scheme, is what the reader activity receives as its data
        // URI.
        Uri uri = Uri.parse(magazine.data.getPath());

        Intent intent = new Intent(getActivity(), MagazineCURLReaderActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the "balance" key is handled, and only while the fragment is attached.
        if ("balance".equals(key) && getActivity() != null) {
            this.mBalanceView.setText(AppConstants.showBalance(getActivity()));
        }
    }

    private class ImageAdapter extends BaseAdapter {
        private Context context;

        public ImageAdapter(Context localContext) {
            this.context = localContext;
        }

        public int getCount() {
            return magazines.size();
        }

        /**
         * Returns the position rather than the magazine; the listeners look up magazines by
         * position themselves.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * convertView is not reused: every call builds a new ImageView and decodes the full cover
         * file. A view is made only when the parent is a BookshelfView, because the cell size
         * comes from it; otherwise null is returned.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = null;
            if (parent instanceof BookshelfView) {
                BookshelfView v = (BookshelfView) parent;
                Magazine m = magazines.get(position);

                ImageView i = new ImageView(this.context);
                i.setImageBitmap(BitmapFactory.decodeFile(m.image.getPath()));
                i.setLayoutParams(new AbsListView.LayoutParams(v.getItemWidth(WIDTH_ITEM_RATIO),
                        v.getItemHeight()));
                // FIT_XY stretches the cover to the exact cell size and ignores its own aspect
                // ratio.
                i.setScaleType(ImageView.ScaleType.FIT_XY);
                result = i;
            }
            return result;
        }
    }

    /**
     * Identity is the id string alone, while the order comes from lastModified alone.
     */
    private class Magazine implements Comparable<Magazine> {
        public String name;
        public File image;
        public File data;
        public long lastModified;

        public Magazine(String name, File image, File data, long lastModified) {
            this.name = name;
            this.image = image;
            this.data = data;
            this.lastModified = lastModified;
        }

        // newest first
        @Override
        public int compareTo(Magazine magazine) {
            // Comparing rather than subtracting avoids overflow from the long difference; for a at
            // 100 and b at 200, a.compareTo(b) is 1, so b comes first.
            return magazine.lastModified > lastModified ? 1 : magazine.lastModified < lastModified ? -1 : 0;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = (this == o);
            if (!result && o instanceof Magazine) {
                Magazine m = (Magazine) o;
                // Two magazines with null names count as equal.
                result = ((this.name != null) ? this.name.equals(m.name) : m.name == null);
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Hashes the same field that equals compares, so HashSet deduplication by name stays
            // consistent.
            return this.name != null ? this.name.hashCode() : 0;
        }
    }
}
