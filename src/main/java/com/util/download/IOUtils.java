/*
 * Copies a file into a destination directory, and closes streams while ignoring close errors.
 */
package com.util.download;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public class IOUtils {

    private static final String TAG = IOUtils.class.getName();

    public static void copyFile(@NotNull String srcDir, @NotNull String destDir,
                                @NotNull String fileName) throws IOException {
        File dir = new File(destDir);
        // The result of mkdirs is not checked; if the directory is still missing, opening the
        // output stream throws.
        dir.mkdirs();
        // The copy is always named data.pde; fileName only names the source inside srcDir.
        File fileSD = new File(dir, "data.pde");
        InputStream inputStream = null;
        OutputStream outStream = null;

        try {
            inputStream = new FileInputStream(new File(srcDir + "/" + fileName));
            Log.d(TAG, "Save downloaded file to: " + fileSD.getPath());
            outStream = new FileOutputStream(fileSD);
            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at the end of the file; a zero count writes nothing and the loop
            // reads again.
            while ( (count = inputStream.read(buffer)) >= 0) {
                outStream.write(buffer, 0, count);
            }
            outStream.flush();
        } finally {
            // Both streams are closed even when opening failed and one of them is still null.
            IOUtils.closeStream(inputStream);
            IOUtils.closeStream(outStream);
        }
    }

    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                //do nothing
            }
        }
    }

    public interface BytesReadCallback {
        void onBytesRead(int bytesRead);
    }

}
