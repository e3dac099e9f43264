/*
 * Finds the device's storage roots, deletes and copies files, folders and packaged assets
 * recursively, and formats byte counts. All copying ends in the private copy helper, which streams
 * through an 8 KB buffer and closes both streams. deleteDirectory reports through its return value
 * and copyAssets through the log, while copyDirectory throws IOException.
 */
package com.norridex.ppm.helpers;

import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.norridex.ppm.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Storage roots and recursive file operations.
 */
public class FileSystem {
    private static final String LOG_TAG = FileSystem.class.getName();

    /**
     * Environment variable in which devices give the removable storage roots, separated by ':'.
     */
    private static final String SECONDARY_STORAGE_VARIABLE = "SECONDARY_STORAGE";

    /**
     * The primary external storage first, then the secondary ones; roots that do not exist are
     * left out.
     */
    public static List<String> getStorageDirectories() {
        // Paths are stored as strings, and addStorageDirectory skips any path already listed, so a
        // secondary root equal to the primary appears only once.
        List<String> directories = new ArrayList<String>();
        addStorageDirectory(directories, Environment.getExternalStorageDirectory());
        String secondary = System.getenv(SECONDARY_STORAGE_VARIABLE);
        if (!TextUtils.isEmpty(secondary)) {
            for (String root : secondary.split(":")) {
                addStorageDirectory(directories, new File(root));
            }
        }
        return directories;
    }

    private static void addStorageDirectory(List<String> directories, File directory) {
        if (directory != null && directory.isDirectory() && !directories.contains(directory.getPath())) {
            directories.add(directory.getPath());
        }
    }

    /**
     * Deletes the directory with all its content. Returns true if the directory itself was deleted.
     */
    public static boolean deleteDirectory(File directory) {
        // listFiles returns null for a missing or unreadable directory; in that case only the
        // final delete is attempted.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Sub-directories recurse. If anything is left inside, the final delete of
                    // this directory fails, so false at the top means something somewhere
                    // remained.
                    deleteDirectory(file);
                } else if (!file.delete()) {
                    Log.w(LOG_TAG, "The file has not been deleted: " + file);
                }
            }
        }
        return directory.delete();
    }

    /**
     * Copies the source directory (or file) recursively into dest, creating the missing folders.
     */
    public static void copyDirectory(File src, File dest) throws IOException {
        // A plain file goes straight to copy. A missing src is not a directory, so opening it
        // throws FileNotFoundException.
        if (src.isDirectory()) {
            if (!dest.isDirectory() && !dest.mkdirs()) {
                throw new IOException("Could not create the directory " + dest);
            }
            // list() returns null when the directory can't be read; this is reported as an
            // IOException rather than producing an empty copy.
            String[] children = src.list();
            if (children == null) {
                throw new IOException("Could not read the directory " + src);
            }
            for (String child : children) {
                copyDirectory(new File(src, child), new File(dest, child));
            }
        } else {
            copy(new FileInputStream(src), dest);
        }
    }

    /**
     * Copies the content of the asset folder recursively into destDir. Failures are logged.
     */
    public static void copyAssets(AssetManager assets, String assetDir, File destDir) {
        try {
            String[] names = assets.list(assetDir);
            // An empty listing returns before destDir is created, so an empty asset path produces
            // nothing at the destination.
            if (names == null || names.length == 0) {
                return;
            }
            if (!destDir.isDirectory() && !destDir.mkdirs()) {
                throw new IOException("Could not create the directory " + destDir);
            }
            for (String name : names) {
                String assetPath = assetDir + "/" + name;
                String[] children = assets.list(assetPath);
                // A name whose own listing is non-empty is treated as a folder, while files list
                // as empty. Each recursive call catches its own IOException, so a failing
                // sub-folder is logged and its siblings still copy.
                if (children != null && children.length > 0) {
                    copyAssets(assets, assetPath, new File(destDir, name));
                } else {
                    // A listed name may hold a sub-folder ("sub/file"), so its folder is made first.
                    new File(destDir, name).getParentFile().mkdirs();
                    copy(assets.open(assetPath), new File(destDir, name));
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not copy the assets of " + assetDir, e);
        }
    }

    /**
     * Takes ownership of in: it is closed even when opening dest fails, so callers pass freshly
     * opened streams and must not reuse them.
     */
    private static void copy(InputStream in, File dest) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            StreamUtils.close(in);
            StreamUtils.close(out);
        }
    }

    /**
     * 1500 gives "1.5 kB" with si, "1.5 KiB" without.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the largest power of the unit not above bytes. For example, 3,000,000 with si
        // gives exp 2 and "3.0 MB", and 2,000,000 without si gives exp 2 and "1.9 MiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
