/*
 * Describes one PDF download and writes its response to storage. Chained setters store the book
 * id, pay key, client id, resume offset and callback, and the destination host, path, port and
 * scheme come from the parsed URL. getRequestParams turns these into signed query parameters.
 * decodeEntity streams the body into a temporary file, reporting percent progress through the
 * callback, then moves the file into a per-file directory and calls onFinished. The offset makes
 * the write append and makes the progress count include the part already downloaded.
 */
package com.util.download;

import android.content.Context;
import android.os.Environment;

import com.norridex.ppm.AppConstants;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.jetbrains.annotations.NotNull;

public class DownloadPdfRequest implements HTTPRequest<Void> {

    private Context context;
    private URL url;
    private int bookId;
    private String payKey;
    private long bytes;
    private String clientId;

    private @NotNull DownloadCallback downloadCallback;

    public DownloadPdfRequest(@NotNull final Context context, @NotNull final String pdfDownloadUrl) {
        this.context = context;

        try {
            url = new URL(pdfDownloadUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public DownloadPdfRequest setDownloadCallback(@NotNull final DownloadCallback downloadCallback) {
        this.downloadCallback = downloadCallback;
        return this;
    }

    public DownloadPdfRequest setBookId(final int bookId) {
        this.bookId = bookId;
        return this;
    }

    public DownloadPdfRequest setPayKey(final String payKey) {
        this.payKey = payKey;
        return this;
    }

    public DownloadPdfRequest setBytes(final long bytes) {
        this.bytes = bytes;
        return this;
    }

    public DownloadPdfRequest setClientId(@NotNull final String clientId) {
        this.clientId = clientId;
        return this;
    }

    @Override
    public String getDestinationHost() {
        return url.getHost();
    }

    @Override
    public String getDestinationPath() {
        return url.getPath();
    }

    @Override
    public Integer getDestinationPort() {
        // java.net.URL returns -1 here when the URL names no explicit port.
        return url.getPort();
    }

    @Override
    public String getDestinationScheme() {
        return url.getProtocol();
    }

    @Override
    public RequestParams getRequestParams() {
        final DownloadPdfRequestParams downloadPdfRequestParams
                = new DownloadPdfRequestParams(context, bookId, clientId, payKey);
        // The offset is passed on separately because the params constructor does not take it.
        downloadPdfRequestParams.setBytes(bytes);
        return downloadPdfRequestParams;
    }

    @Override
    public void decodeEntity(@NotNull HttpEntity entity, long bytes) throws NetworkException, IOException {
        // HttpEntity reports a negative length when the size is unknown, so progress is reported
        // only for a positive length, and otherwise the callback passed to writeFile stays null.
        final long contentLength = entity.getContentLength();

        IOUtils.BytesReadCallback bytesReadCallback = null;
        if (contentLength > 0) {
            // The full size is the resumed offset plus what this response still sends. For
            // example, 400 bytes already on disk and 600 to come give 1000, so the first report is
            // 40.
            final long fullFileLength = bytes + contentLength;
            int percent = (int) (100.0f * bytes / fullFileLength);
            downloadCallback.onProgress(percent);

            bytesReadCallback = new IOUtils.BytesReadCallback() {
                int currentPercent = DownloadCallback.MIN_PROGRESS;
                @Override
                public void onBytesRead(int count) {
                    // count is the running total of body bytes read so far. With 400 resumed bytes
                    // and 300 read out of 1000, this gives 70.
                    int tempPercent = (int) ((float) ((bytes + count) * 100) / fullFileLength);
                    if (tempPercent != currentPercent) {
                        currentPercent = tempPercent;
                        // Values at or above HUNDRED_PERCENT are not reported here, so completion
                        // is signalled only by onFinished, after the move.
                        if (currentPercent < AppConstants.HUNDRED_PERCENT) {
                            downloadCallback.onProgress(currentPercent);
                        }
                    }
                }
            };
        }

        final ExternalStorage externalStorage = new ExternalStorage();
        final String fileName = downloadCallback.getFileName();
        final String tempFilePath = ExternalStorage.getTempFilePath(fileName);
        // The write appends when an offset was set, so a resumed body continues the partial temp
        // file instead of replacing it.
        final boolean result = externalStorage.writeFile(
                tempFilePath, entity.getContent(), bytesReadCallback, bytes > 0);

        // A failed write is a failed download: nothing is moved and onFinished doesn't run.
        if (result) {
            File oldFile = new File(tempFilePath);
            final String newFilePath = getTargetDirectory(fileName);
            // The file is always named data.pde, inside a directory named after the callback's
            // file name.
            File newFile = new File(newFilePath, "data.pde");
            // The cover thread may not have created the target directory yet.
            newFile.getParentFile().mkdirs();
            final boolean moved = oldFile.renameTo(newFile);
            if (!moved) {
                // renameTo returns false rather than throwing, so the failure is turned into an
                // exception here.
                throw new IOException("Failed to move file to " + newFilePath);
            }
        } else {
            throw new IOException("Failed to write file " + tempFilePath);
        }

        downloadCallback.onFinished();
    }
    /**
     * For example, the file name abc gives the external storage path followed by
     * PpmIndobook/magazines/abc/, ending in a separator.
     */
    public static String getTargetDirectory(String fileName) {
        return Environment.getExternalStorageDirectory().getPath() + File.separator +
                "PpmIndobook" + File.separator + "magazines" + File.separator + fileName + File.separator;
    }

    @Override
    public Void getResult() {
        return null;
    }

    public interface DownloadCallback {
        /**
         * Progress starts from MIN_PROGRESS, and the service uses this value for its first
         * notification.
         */
        public static final int MIN_PROGRESS = 0;

        /**
         * The same name is used for the temporary file and for the target directory.
         */
        public String getFileName();

        public void onProgress(int percent);

        public void onFinished();
    }

}
