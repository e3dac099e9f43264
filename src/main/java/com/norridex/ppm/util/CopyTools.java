package com.norridex.ppm.util;

import android.os.StatFs;
import android.util.Log;

import com.norridex.ppm.helpers.FileSystem;

import java.io.File;
import java.io.IOException;

public class CopyTools {
    private static final String LOG_TAG = CopyTools.class.getName();

    /**
     * A move is a copy followed by deleting the source. The source is deleted only after a full
     * copy. On failure the partial destination is removed and the source is left in place.
     */
    public static void moveData(File oldStorage, File newStorage, String magazineDirName) throws CopyException {
        Log.d(LOG_TAG, "moveData started: src=" + oldStorage + "; dest=" + newStorage + "; directory=" + magazineDirName);
        // Need to create folder for PPM Indobook data on new extStorage
        File destFolder = new File(newStorage, magazineDirName);

        // The source folder on the old storage.
        File srcFolder = new File(oldStorage, magazineDirName);

        if (!srcFolder.exists() || !srcFolder.isDirectory()) {
            Log.e(LOG_TAG, "The source directory does not exist.");
            throw new CopyException("The data is not available for move.");
        }

        // Delete any data on the Folder Directory
        if (destFolder.exists()) {
            if (FileSystem.deleteDirectory(destFolder)) {
                Log.d(LOG_TAG, "The destination directory has been deleted before copy.");
            } else {
                Log.d(LOG_TAG, "The destination directory has NOT been deleted before copy.");
            }
        }

        // Create the magazine folder
        if (destFolder.mkdirs()) {
            Log.d(LOG_TAG, "The destination directory has been created.");
        } else {
            Log.d(LOG_TAG, "The destination directory has NOT been created: " + destFolder);

            throw new CopyException("Backup directory has not been created.");
        }

        try {
            // Runs before copying. Its CopyException goes through the catch below, so the freshly
            // created destination is removed.
            checkSDCardFreeSpace(newStorage.toString(), srcFolder);

            // Move the files from oldStorage to newStorage
            FileSystem.copyDirectory(srcFolder, destFolder);
            Log.d(LOG_TAG, "The data has been copied SUCCESS.");
            // Delete any data
            if (FileSystem.deleteDirectory(srcFolder)) {
                Log.d(LOG_TAG, "The source directory removed.");
            } else {
                Log.e(LOG_TAG, "The Source directory HAS NOT BEEN REMOVED!!!");
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            // try to delete data if there was an exception!
            if (FileSystem.deleteDirectory(destFolder)) {
                Log.d(LOG_TAG, "The destination directory has been removed after copy exception.");
            } else {
                Log.e(LOG_TAG, "The destination directory has NOT been removed after copy exception.");
            }

            // and throw correct exception again.
            if (e instanceof CopyException) {
                throw (CopyException) e;
            } else {
                throw new CopyException("The data has not been moved.");
            }
        }
    }


    /**
     * Check if the storage has enough space for copying the data.
     *
     * @param path      the path of storage for check.
     * @param directory - the folder which have the data that will copied.
     * @throws CopyException - if the sd card hasn't free space.
     */
    private static void checkSDCardFreeSpace(String path, File directory) throws CopyException {
        Log.d(LOG_TAG, "Start Scape check: dest" + path + "; directory=" + directory);

        long diff = getFolderSize(directory);
        Log.d(LOG_TAG, "Directory size: " + diff);

        StatFs stat = new StatFs(path);
        // Casts before multiplying to avoid int overflow: 1,000,000 blocks * 4096 = 4,096,000,000,
        // which is above Integer.MAX_VALUE.
        long diffSdCard = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
        Log.d(LOG_TAG, "Available storage size: " + diffSdCard);

        diffSdCard = diffSdCard - diff;

        // If there is not enough space on the SDcard, throw an exception...
        if (diffSdCard < 0) {
            diffSdCard *= -1;
            Log.e(LOG_TAG, "The storage does not have a free space. Need extra bytes: " + diffSdCard);
            // The message gives the whole folder size, not just the missing bytes.
            throw new CopyException("Data tidak dipindah karena space tidak cukup. Free space yang diperlukan " + FileSystem.humanReadableByteCount(diff, false) + ".");
        }

        Log.d(LOG_TAG, "The folder could be copied.");
    }


    /**
     * This method will calculate the folder size.
     *
     * @param directory will be checked
     * @return size of the folder with all subdirectories.
     */
    private static long getFolderSize(File directory) {
        // Recursive sum of file lengths. It is 0 for a missing path or a plain file.
        long length = 0;

        if (directory.exists() && directory.isDirectory()) {
            for (File nextFile : directory.listFiles()) {
                if (nextFile.isDirectory()) {
                    length += getFolderSize(nextFile);
                } else {
                    length += nextFile.length();
                }
            }
        }

        return length;
    }

}
