package com.norridex.ppm.util;

import android.os.Environment;

import com.norridex.model.IndobookItem;

import java.io.File;

public class CacheUtils {

    /**
     * Get file for item cache.
     *
     * @param item - the item for cache.
     * @return cache file.
     */
    public static File getCacheFile(IndobookItem item) {
        // Creates the cache folder on each call if it is missing. A failed mkdirs is not reported.
        File appDir = new File(Environment.getExternalStorageDirectory(), "PpmIndobook");
        File cacheDir = new File(appDir, "cache");
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            cacheDir.mkdirs();
        }

        // The file is named by item id, so items with the same id share one cache file.
        return new File(cacheDir, item.getItemId());
    }
}
