/*
 * Keeps decoded bitmaps in one process-wide LRU memory cache sized from the device memory class.
 * It also decodes image files with a power-of-two downsample that keeps them at least the target
 * size. The cache is built lazily on the first store, and getRowBitmap follows the pattern of
 * lookup, decode on a miss, then store.
 */
package com.norridex.ppm.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.norridex.ppm.R;

import java.io.File;

public class BitmapUtils {
    private static final String LOG_TAG = BitmapUtils.class.getName();
    private static final String KEY_ROW_BITMAP = "R.drawable.oneshelfrepate";

    private static LruCache<String, Bitmap> memoryCache;

    private static synchronized LruCache<String, Bitmap> getMemCacheInstance(Context context) {
        if (memoryCache == null) {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Use 1/8th of the available memory for this memory cache.
            final int memClass = activityManager.getMemoryClass();
            // getMemoryClass is in megabytes, so a 64 MB class gives 1024 * 1024 * 64 / 8 =
            // 8388608 bytes of cache.
            int cacheSize = 1024 * 1024 * memClass / 8;

            memoryCache = new LruCache<String, Bitmap>(cacheSize) {
                // Entries are weighed by pixel memory, so the cache limit above is in bytes; a
                // 100x50 ARGB_8888 bitmap counts as 400 * 50 = 20000.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in bytes rather than number
                    // of items.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }

                // Called on eviction as well as on removal or replacement; it only logs the new
                // total size.
                @Override
                protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                    super.entryRemoved(evicted, key, oldValue, newValue);
                    Log.d(LOG_TAG, "The value removed: " + key + ". The new size is: " + size());
                }
            };
        }

        return memoryCache;
    }

    public static void addBitmapToMemoryCache(Context context, String key, Bitmap bitmap) {
        // Skips the store when the key already has a value, so an existing entry is never
        // replaced.
        if (getBitmapFromMemCache(key) == null) {
            getMemCacheInstance(context).put(key, bitmap);
        }
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        return memoryCache == null ? null : memoryCache.get(key);
    }

    /**
     * Being static synchronized, it shares the class lock with getMemCacheInstance and decodes run
     * one at a time; returns null for a missing file, a non-positive size or a failed decode.
     */
    public static synchronized Bitmap getScaledBitmap(File sourceFile, int displayWidth, int displayHeight) {
        Bitmap scaledBitmap = null;
        if (sourceFile != null && sourceFile.exists() && sourceFile.isFile() && displayWidth > 0 && displayHeight > 0) {
            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);

            // determine the inSampleSize:
            int widthTemp = options.outWidth;
            int heightTemp = options.outHeight;
            int scale = 1;
            while (true) {
                // Halves only while both halves stay at or above the target: 2000x1500 for 480x320
                // goes to 1000x750, then 500x375, and stops with scale 4 since 250 < 480.
                if (widthTemp / 2 < displayWidth || heightTemp / 2 < displayHeight) {
                    break;
                }
                widthTemp /= 2;
                heightTemp /= 2;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scale;
            try {
                scaledBitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), decodeOptions);
            } catch (Exception e) {
                Log.w(LOG_TAG, e.getMessage());
            }
        }

        return scaledBitmap;
    }

    public static Bitmap getRowBitmap(Context context) {
        Bitmap returnBmp = getBitmapFromMemCache(KEY_ROW_BITMAP);
        if (returnBmp == null) {
            returnBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.oneshelfrepate);
            addBitmapToMemoryCache(context, KEY_ROW_BITMAP, returnBmp);
        }

        return returnBmp;
    }
}
