/*
 * Shows each item's title, author, price and cover in a list, loading covers off the main thread.
 * Each cover ImageView is tagged with the item it shows. When a recycled view is bound to a new
 * item, getView cancels the old item's loader, then uses the memory cache or starts a
 * BitmapWorkerTask. The loaders map, shared by getView, clear and the tasks, holds running tasks
 * by item. A task downloads the cover into a cache file if the file is absent, decodes a scaled
 * bitmap, and either caches it in memory or sets the item's cover to null.
 */
package com.norridex.ppm;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norridex.model.IndobookItem;
import com.norridex.ppm.util.BitmapUtils;
import com.norridex.ppm.util.CacheUtils;
import com.norridex.ppm.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractDataAdapter<T extends IndobookItem> extends ArrayAdapter<T> {

    private static final int RES_ID = R.layout.bo_book_item;
    private static final String LOG_TAG = AbstractDataAdapter.class.getName();

    /**
     * An entry exists from a task's onPreExecute until its onPostExecute. A cancelled task gets
     * onCancelled instead and never removes itself, so getView and clear remove it.
     */
    private Map<T, BitmapWorkerTask> loaders = new HashMap<T, BitmapWorkerTask>();
    private int layoutResource;

    protected AbstractDataAdapter(Context context, List<T> books, int layoutResource) {
        super(context, layoutResource, books);
        this.layoutResource = layoutResource;
    }

    public AbstractDataAdapter(Context context, List<T> books) {
        this(context, books, RES_ID);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View bookView = convertView;
        if (bookView == null) {
            bookView = View.inflate(getContext(), layoutResource, null);
        }

        final T book = getItem(position);

        ((TextView) bookView.findViewById(R.id.bo_book_title)).setText(book.getTitle());
        ((TextView) bookView.findViewById(R.id.bo_book_author)).setText(book.getAuthor());
        ((TextView) bookView.findViewById(R.id.bo_book_price)).setText(book.getPrice());

        final ImageView cover = (ImageView) bookView.findViewById(R.id.bo_book_cover);

        // Rebinding the same item leaves the view alone, so scrolling does not restart a load
        // already in progress.
        if (!book.equals(cover.getTag())) {

            if (cover.getTag() != null) {
                // Cancels the work for the item this recycled view showed before. onPostExecute
                // still checks the tag, so a late result never lands on the wrong item.
                BitmapWorkerTask loader = loaders.remove(cover.getTag());
                if (loader != null) {
                    loader.cancel(true);
                }
            }

            cover.setTag(book);

            // Also reached after a failed load nulls the cover, so a broken cover is not fetched
            // again for that item object.
            if (book.getCover() == null) {
                cover.setImageResource(R.drawable.no_cover);
            } else {
                Bitmap bitmap = BitmapUtils.getBitmapFromMemCache(book.getCover());
                if (bitmap != null) {
                    cover.setImageBitmap(bitmap);
                } else {
                    // When another view already loads this item, this view keeps the placeholder.
                    // That task updates only its own ImageView, so this one changes only when it
                    // is rebound.
                    if (!loaders.containsKey(book)) {
                        BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(cover, book);
                        bitmapWorkerTask.execute();
                    } else {
                        cover.setImageResource(R.drawable.no_cover);
                    }
                }
            }
        }

        return bookView;
    }

    @Override
    public void clear() {
        super.clear();
        for (Map.Entry<T, BitmapWorkerTask> e : loaders.entrySet()) {
            e.getValue().cancel(true);
        }
        loaders.clear();
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {

        private ImageView imageView;
        private T book;

        private BitmapWorkerTask(ImageView imageView, T book) {
            this.imageView = imageView;
            this.book = book;
        }

        @Override
        protected void onPreExecute() {
            imageView.setImageResource(R.drawable.no_cover);
            // Registering on the main thread, before doInBackground starts, lets getView see the
            // task at once and skip starting a duplicate.
            loaders.put(book, this);
        }

        @Override
        protected void onCancelled() {
            Log.d(LOG_TAG, "Cancelled " + book.getCover());
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            InputStream in = null;
            OutputStream out = null;
            try {
                File cacheFile = CacheUtils.getCacheFile(book);
                Log.d(LOG_TAG, "Start " + book.getCover());
                // An existing cache file is reused without downloading. cancel(true) interrupts
                // this thread. The read loop only looks at the flag, so the check after it still
                // sees an interruption that stopped the loop; Thread.interrupted() clears the flag.
                if (!cacheFile.exists() && !Thread.interrupted()) {
                    in = new URL(book.getCover()).openStream();
                    out = new FileOutputStream(cacheFile);
                    int length;
                    byte[] bytes = new byte[4096];
                    // The loop ends at end of stream, when read returns -1, or when an interrupt
                    // is seen, which may leave the file partly written.
                    while ((length = in.read(bytes)) >= 0 && !Thread.currentThread().isInterrupted()) {
                        out.write(bytes, 0, length);
                    }
                    out.close();
                    in.close();
                    // Deletes the partly written file so that a later task does not treat a
                    // truncated download as a complete cache entry.
                    if (Thread.interrupted()) {
                        if (cacheFile.delete()) {
                            Log.d(LOG_TAG, "The cache file has been removed because the thread interrupted");
                        } else {
                            Log.e(LOG_TAG, "Cache file has not been removed " + cacheFile);
                        }
                    }
                }
                // isCancelled still catches a cancel whose interrupt flag was already cleared
                // above. A cancelled task skips decoding and returns null.
                if (!isCancelled() && !Thread.interrupted()) {
                    Bitmap bitmap = BitmapUtils.getScaledBitmap(cacheFile,
                            imageView.getResources().getDimensionPixelSize(R.dimen.book_cover_width),
                            imageView.getResources().getDimensionPixelSize(R.dimen.book_cover_height));
                    // An undecodable file is deleted so that the next load downloads it again
                    // instead of failing on the same bytes.
                    if (bitmap == null) {
                        if (cacheFile.delete()) {
                            Log.d(LOG_TAG, "Remove cache file because decode bitmap is failed. File " + cacheFile);
                        } else {
                            Log.e(LOG_TAG, "Cache file has not been removed (after decode) " + cacheFile);
                        }
                    }
                    return bitmap;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            } finally {
                StreamUtils.close(out);
                StreamUtils.close(in);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                BitmapUtils.addBitmapToMemoryCache(getContext(), book.getCover(), result);
            } else {
                // A null cover makes getView show the placeholder for this item object from now
                // on.
                book.setCover(null);
            }

            loaders.remove(book);

            // The view may now show another item; it is updated only while its tag still equals
            // this task's item.
            if (book.equals(imageView.getTag())) {
                if (result == null) {
                    imageView.setImageResource(R.drawable.no_cover);
                } else {
                    imageView.setImageBitmap(result);
                }
            }
        }

    }

}
