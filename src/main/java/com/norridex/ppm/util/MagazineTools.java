package com.norridex.ppm.util;

import android.content.Context;
import android.util.Log;

import com.norridex.ppm.AppConstants;

import java.io.File;

public class MagazineTools {
    private static final String LOG_TAG = MagazineTools.class.getName();

    /**
     * The method will provide magazines directory.
     *
     * @param context - the application context.
     * @return the magazine folder.
     */
    public static File getMagazinesDirectory(Context context) {
        // Builds <destination storage>/PpmIndobook/magazines without creating any folder.
        File destStorage = new File(AppConstants.showDestinationStorage(context));
        String directoryPath = AppConstants.isInternal() ? "PpmIndobook" : "PpmIndobook";

        File appFolder = new File(destStorage, directoryPath);

        return new File(appFolder, "magazines");
    }

    /**
     * Fill the list of found magazines
     *
     * @param directory - could be sdCard or application folder.
     */
    public static void searchMagazines(File directory, OnMagazineListener listener) {
        Log.d(LOG_TAG, "[searchMagazines]: started  directory: " + directory);
        File magazinesDir = new File(directory, "magazines");

        if (magazinesDir.exists() && !magazinesDir.isFile()) {
            File[] directories = magazinesDir.listFiles();
            if (directories != null) {
                for (File dir : directories) {
                    if (!dir.isFile()) {
                        File imagePath = new File(dir, "image.pne");
                        File dataPath = new File(dir, "data.pde");

                        if (imagePath.isFile() && imagePath.exists() && dataPath.isFile() && dataPath.exists()) {
                            // NOTE: The magazine name is folder name.
                            listener.onMagazineDetected(dir.getName(), imagePath, dataPath, dir.lastModified());
                        }
                    }
                }
            }
        } else {
            Log.d(LOG_TAG, "[searchMagazines]: this is not a directory " + magazinesDir);
        }
    }


    public static interface OnMagazineListener {

        /**
         * The event fired when magazine found.
         *
         * @param magazineId    the magazine id (it's a folder name).
         * @param imageFile     thumbnail image.
         * @param dataFile      the magazine's assets.
         * @param updateDate    the update date.
         */
        public void onMagazineDetected(String magazineId, File imageFile, File dataFile, Long updateDate);
    }

}
