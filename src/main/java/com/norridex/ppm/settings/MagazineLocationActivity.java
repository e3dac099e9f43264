/*
 * Lists every magazine found under the two storage roots passed in the launching intent, newest
 * first, in a grid whose items can each be moved to the other root. onCreate scans
 * root/PpmIndobook on both sides through MagazineTools, wraps each hit with a flag saying which
 * side it is on, sorts the list and hands it to MagazinesAdapter. A move button click runs
 * MoveTask off the UI thread with the source and destination magazine folders. On success the
 * wrapper's flag is flipped and the grid rebinds, so the button label and cover path follow the
 * new location.
 */
package com.norridex.ppm.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.norridex.ppm.R;
import com.norridex.ppm.util.CopyException;
import com.norridex.ppm.util.CopyTools;
import com.norridex.ppm.util.MagazineTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MagazineLocationActivity extends FragmentActivity
{
    public static final String PARAM_INTERNAL_STORAGE = "internalStorage";
    public static final String PARAM_EXTERNAL_STORAGE = "externalStorage";

    private static final String LOG_TAG = MagazineLocationActivity.class.getName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        File internalStorage = (File) getIntent().getSerializableExtra(PARAM_INTERNAL_STORAGE);
        File externalStorage = (File) getIntent().getSerializableExtra(PARAM_EXTERNAL_STORAGE);
        
        // Both roots arrive from SettingsActivity as Serializable File extras. Without either one
        // there is nothing to compare, so the activity closes at once.
        if(externalStorage == null || internalStorage == null)
        {
            Log.e(LOG_TAG, "Internal storage=" + internalStorage + ", External statorage = " + externalStorage + ". The data should not be NULL");
            finish();
            return;
        }
        
        final File internalMagazine = new File(internalStorage, "PpmIndobook");
        final File externalMagazine = new File(externalStorage, "PpmIndobook");
        
        setContentView(R.layout.magazine_location_layout);
        
        // Both scans fill this single list, and each callback records only the directory name, the
        // location flag and the timestamp. The cover and data Files it receives are ignored here,
        // and the adapter builds the cover path itself.
        final List<MagazineWrapper> magazines = new ArrayList<MagazineWrapper>();
        
        //Scanning internal magazines
        MagazineTools.searchMagazines(internalMagazine, new MagazineTools.OnMagazineListener()
        {
            
            @Override
            public void onMagazineDetected(String fileName, File cover, File data, Long lastModified)
            {
                magazines.add(new MagazineWrapper(true, fileName, lastModified));
            }
        });
        
        MagazineTools.searchMagazines(externalMagazine, new MagazineTools.OnMagazineListener() 
        {
            @Override
            public void onMagazineDetected(String fileName, File cover, File data, Long lastModified)
            {
                magazines.add(new MagazineWrapper(false, fileName, lastModified));
            }
        });
        
        // Sorting uses MagazineWrapper.compareTo, so magazines from both roots are interleaved by
        // date, newest first.
        Collections.sort(magazines);
        
        ((GridView)findViewById(R.id.magazines_list)).setAdapter(new MagazinesAdapter(this, magazines, internalMagazine, externalMagazine));
    }
    
    /**
     * The internal flag is mutable because a successful move flips it in place rather than
     * rebuilding the list.
     */
    private static class MagazineWrapper implements Comparable<MagazineWrapper>
    {
        private boolean internal;
        private Long lastModified;
        private String dirName;

        private MagazineWrapper(boolean internal, String dirName, Long lastModified)
        {
            this.internal = internal;
            this.dirName = dirName;
            this.lastModified = lastModified;
        }

        @Override
        public int compareTo(MagazineWrapper another)
        {
            // Reverses the natural order of lastModified: with this=200 and another=100 it returns
            // -1, placing the newer 200 first, and equal times give 0.
            return another.lastModified > lastModified ? 1 : another.lastModified < lastModified ? -1 : 0;
        }
    }
    
    private static class MagazinesAdapter extends ArrayAdapter<MagazineWrapper> implements View.OnClickListener
    {
        private static final int RES_ID = R.layout.magazine_location_item;
        
        private File internalMagazines;
        private File externalMagazines;
        
        public MagazinesAdapter(Context context, List<MagazineWrapper> objects, File internalMagazines, File externalMagazines)
        {
            super(context, RES_ID, objects);
            
            // The adapter's paths add a "magazines" level below the scanned folders, so a cover
            // resolves to root/PpmIndobook/magazines/dirName/image.pne.
            this.internalMagazines = new File(internalMagazines, "magazines");
            this.externalMagazines = new File(externalMagazines, "magazines");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                convertView = View.inflate(getContext(), RES_ID, null);
            }
            
            ViewHandler viewHandler = (ViewHandler) convertView.getTag();
            
            if(viewHandler == null)
            {
                viewHandler = new ViewHandler();
                viewHandler.moveButton = (Button) convertView.findViewById(R.id.magazine_move_button);
                viewHandler.moveButton.setOnClickListener(this);
                
                viewHandler.cover = (ImageView) convertView.findViewById(R.id.magazine_cover);
            }
            
            MagazineWrapper magazine = getItem(position);
            
            // Label and tag are rewritten on every bind because a recycled view may have shown a
            // magazine on the other side before. The tag is how onClick learns which wrapper was
            // tapped.
            viewHandler.moveButton.setText(magazine.internal ? R.string.move_to_external : R.string.move_to_internal);
            viewHandler.moveButton.setTag(magazine);
            
            File magazineData = new File(magazine.internal ? internalMagazines : externalMagazines, magazine.dirName);
            File cover = new File(magazineData, "image.pne");
            
            // A missing cover clears the image, so a recycled view does not keep the previous
            // magazine's picture.
            if(cover.exists() && cover.isFile())
            {
                viewHandler.cover.setImageBitmap(BitmapFactory.decodeFile(cover.toString()));
            }
            else
            {
                viewHandler.cover.setImageDrawable(null);
            }
            
            return convertView;
        }

        /**
         * For move button
         */
        @Override
        public void onClick(final View v)
        {
            final MagazineWrapper magazine = (MagazineWrapper) v.getTag();
            
            if(magazine != null)
            {
                // The button stays disabled until the task finishes, so repeated taps cannot start
                // a second move of the same magazine.
                v.setEnabled(false);
                
                //Move the magazine's data
                File src = magazine.internal ? internalMagazines : externalMagazines;
                // Source and destination are the two magazines folders, chosen by the wrapper's
                // current side. MoveTask receives them as params[0] and params[1].
                File dst = magazine.internal ? externalMagazines : internalMagazines;
                
                new MoveTask(magazine.dirName, getContext()) 
                {
                    @Override
                    protected void onPostExecute(CopyException result)
                    {
                        // The super call dismisses the progress dialog and shows any error before
                        // the button is re-enabled.
                        super.onPostExecute(result);
                        v.setEnabled(true);
                        // A null result means the move succeeded. Only then is the side flipped
                        // and notifyDataSetChanged called, which rebinds the label and cover path
                        // without sorting the list again.
                        if(result == null)
                        {
                            //Success
                            magazine.internal = magazine.internal ? false : true;
                            notifyDataSetChanged();
                        }
                    }
                }.execute(src, dst);
            }
        }
        
        private static class ViewHandler
        {
            ImageView cover;
            Button moveButton;
        }

    }
    
    /**
     * Moves one magazine directory between roots on a background thread. It returns the
     * CopyException instead of throwing it, so the UI thread can show its message.
     */
    private static class MoveTask extends AsyncTask<File, Void, CopyException>
    {
        private ProgressDialog dialog;
        private String magazineID;
        private Context context;
        
        private MoveTask(String magazineID, Context context)
        {
            this.magazineID = magazineID;
            dialog = new ProgressDialog(context);
            this.context = context;
        }
        
        @Override
        protected void onPreExecute()
        {
            dialog.setTitle(R.string.move_title);
            dialog.setMessage("Progress...");
            // The dialog is not cancelable, so the progress stays up until onPostExecute dismisses
            // it.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected CopyException doInBackground(File... params)
        {
            File src = params[0];
            File dst = params[1];
            
            try
            {
                // magazineID is the magazine's directory name, which is moved from src to dst.
                CopyTools.moveData(src, dst, magazineID);
            }
            catch(CopyException ex)
            {
                return ex;
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(CopyException result)
        {
            if(dialog.isShowing())
            {
                dialog.dismiss();
            }
            
            if(result != null)
            {
                new AlertDialog.Builder(context).setTitle("Error")
                    .setMessage(result.getMessage())
                    .setNeutralButton(android.R.string.ok, null)
                    .create().show();
            }
        }
    }
}
