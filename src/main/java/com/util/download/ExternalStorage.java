/*
 * Writes a download stream to a file on external storage and builds temporary paths in the public
 * Downloads folder. writeFile checks that storage is mounted writable, creates the file if needed,
 * and then copies the stream in 1024-byte chunks. It appends or truncates as asked, and passes the
 * running byte count to an optional callback. Both streams are closed once copying starts, whether
 * it ends normally or by an exception.
 */
package com.util.download;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExternalStorage {

	private static final String TAG = ExternalStorage.class.getName();

	/**
	 * Returns true if the file already exists or was just created. It returns false for null, or
	 * when creation fails or throws.
	 */
	private boolean createFile(File file) {
		boolean result = false;
		if (file != null) {
			if (file.exists()) {
				result = true;
			} else {
				try {
					result = file.createNewFile();
				} catch (IOException e) {
					Log.d(TAG, "Failed to create cache file = ");
				}
			}
		}

		return result;
	}

    /**
     * The folder is created if missing, but the file itself is not.
     */
    public static String getTempFilePath(final String fileId) throws IOException {
		final File file = getFile(Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DOWNLOADS, fileId);
		return file.getAbsolutePath();
	}

	public boolean writeFile(@NotNull final String filePath, @NotNull final InputStream inputStream, @Nullable IOUtils.BytesReadCallback bytesReadCallback, boolean append) throws IOException {
		boolean result = false;
		
		// Throws StorageNotAvailabeException, which must be unchecked since the helper declares no
		// throws clause, when storage is not mounted read-write.
		ensureStorageWritable();
		
		File file = new File(filePath);
		result = createFile(file);
		
		if (result) {
			result = file.canWrite();
			
			if (result) {
				// Read buffer of 1024 bytes.
				final byte[] buffer = new byte[1024];
				
				FileOutputStream fileOutputStream = null;
				
				try {
					int bytesRead = -1;
					int bytesSum = 0;

					// The first read happens before the output is opened. An empty stream returns
					// -1, the loop is skipped, and the file is still opened, which truncates it
					// unless appending, and true is returned.
					bytesRead = inputStream.read(buffer);
					// bytesSum is cumulative. Reads of 1024 and then 500 bytes report 1024, then
					// 1524. The final -1 is added only after the last callback.
					bytesSum += bytesRead;
					
					fileOutputStream = new FileOutputStream(file, append);

					while (bytesRead > 0) {
						fileOutputStream.write(buffer, 0, bytesRead);
						if (bytesReadCallback != null) {
							bytesReadCallback.onBytesRead(bytesSum);
						}
						bytesRead = inputStream.read(buffer);
						bytesSum += bytesRead;
					}
					
					result = true;
					
				} catch (FileNotFoundException e) {
					Log.d(TAG, "Failed to open the cache for fileName = " + filePath);
					result = false;
				} catch (IOException e) {
					Log.e(TAG, "Failed to write file " + filePath);
					throw e;
				} finally {
					IOUtils.closeStream(inputStream);
					IOUtils.closeStream(fileOutputStream);
				}
			}
		}
		
		return result;
	}

	private static File getFile(String folder, String name) throws IOException {
		final File f = new File(folder);
		if (!f.exists()) {
			// mkdir creates only the last folder level, so a missing parent also ends in this
			// exception.
			if(!f.mkdir()) {
				throw new IOException("Failed to open or create folder " + folder);
			}
		}
		return new File(f, name);
	}

	private static void ensureStorageReadable() {
		String state = Environment.getExternalStorageState();
		// Reading is allowed on a read-only mount as well as on a read-write one.
		if (!Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) && !Environment.MEDIA_MOUNTED.equals(state)) {
			throw new StorageNotAvailabeException("No read access to sdcard");
		}
	}
	
	private static void ensureStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			throw new StorageNotAvailabeException("No write access to sdcard");
		}
		
	}
}
