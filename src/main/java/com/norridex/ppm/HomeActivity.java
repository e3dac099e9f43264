/*
 * Launch entry point that shows no UI of its own. It first migrates older magazine files in every
 * known storage root into the per-book folder layout. Then it either opens the file named in a
 * notification extra in the reader, or sends the user to the log-in screen. It always finishes
 * itself afterwards.
 */
package com.norridex.ppm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.norridex.ppm.auth.LogInActivity;
import com.norridex.ppm.helpers.FileSystem;
import com.norridex.ppm.curl.MagazineCURLReaderActivity;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Home activity which is looking for an argument with the specified PDF Uri.
 * If path is not found then it opens the log-in activity
 *
 */
public class HomeActivity extends Activity {

	private final static String TAG = HomeActivity.class.getName();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// try to fix old folder structure
		for (String directory : FileSystem.getStorageDirectories()) {
			// Runs on every launch. The migration only moves files it still finds in the old
			// places, so running it again after a finished migration changes nothing.
			fixOldFileStructure(directory + "/PpmIndobook/");
		}
		fixOldFileStructure(AppConstants.showDestinationStorage(getApplicationContext()) + "/" + "PpmIndobook" + "/");
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("norridex.indobook.notification.file_name")) {
			String filePath = (String) extras.get("norridex.indobook.notification.file_name");
			Log.d(TAG, "Start activity with extra notification data: " + filePath);
			openFile(filePath);
		} else {
			Intent loginIntent = new Intent(this, LogInActivity.class);
			loginIntent.setAction(Intent.ACTION_VIEW);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginIntent);
		}
		// Called on both paths, so this activity never stays on the back stack.
		finish();
	}

	/**
	 * Fixes old content file structure to the new one:
	 *  directory "magazines" should be placed in "PpmIndobook" folder
	 *  and magazine's data (image.pne, data.pde) should be placed
	 *  in separate folders inside "magazines" folder with magazine ID as folder name.
	 */
	private void fixOldFileStructure(String rootDirName) {
		// root 'PpmIndobook' folder
		File rootDir = new File(rootDirName);
		// A missing root or a plain file with that name means there is nothing to migrate.
		if (!rootDir.exists() || rootDir.isFile()) {
			return;
		}
		Log.d(TAG, "Fix content directory: " + rootDirName);
		File magazinesDirectory = new File(rootDir, "magazines");
		
		// && binds tighter than ||, so this reads as (an existing directory) or (could be
		// created); if both fail, nothing is moved.
		if (magazinesDirectory.exists() && magazinesDirectory.isDirectory() || magazinesDirectory.mkdirs()) {
			// move all .png files
			fixFileLocation(rootDir, magazinesDirectory, ".png", "image.pne");
			// move all .pde files
			fixFileLocation(rootDir, magazinesDirectory, ".pde", "data.pde");
			// rename magazines' images from image.png to image.pne extension
			renamePngToPne(magazinesDirectory);
		}
	}
	
	private void fixFileLocation(File sourceDirectory, File targetDirectory,
			final String extension, final String targetFileName) {
		// find all files with specified extension
		File[] files = sourceDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(extension);
			}
		});
		// null when the folder can't be listed
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Every occurrence of the extension is removed from the name, for example "12.png"
			// gives id "12". That file is then moved to magazines/12/image.pne.
			String magazineId = file.getName().replace(extension, "");

			// create magazine directory
			File magazineDirectory = new File(targetDirectory, magazineId);
			if (magazineDirectory.isDirectory() || magazineDirectory.mkdirs()) {
				File destinationFileName = new File(magazineDirectory, targetFileName);
				// move file "{id}.pde" to "{id}/data.pde"
				if (!file.renameTo(destinationFileName)) {
					Log.d(TAG, "File has not been renamed from: " + file
							+ " to " + destinationFileName);
				}
			}
		}
	}
	
	private void renamePngToPne(File directory) {
		File[] magazineDirectories = directory.listFiles();
		if (magazineDirectories == null) {
			return;
		}
		for (File magazineDirectory : magazineDirectories) {
			if (magazineDirectory.isDirectory()) {
				// Renames image.png only inside folders directly under "magazines", so a folder
				// that already holds image.pne but no image.png is left alone.
				File imageFie = new File(magazineDirectory, "image.png");
				File newImageFile = new File(magazineDirectory, "image.pne");
				if (imageFie.exists() && imageFie.renameTo(newImageFile)) {
					Log.d(TAG, "Renamed: image.png => image.pne for directory name "
							+ magazineDirectory.toString());
				}
			}
		}
	}
	
	/**
	 * Open concrete file
	 * 
	 * @param filePath - external path
	 */
	public void openFile(String filePath) { 
		// The path from the notification is passed unchanged to the reader as the intent data.
		Uri pdfUri = Uri.parse(filePath);
		Intent intent;    
        intent = new Intent(this, MagazineCURLReaderActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
		intent.setData(pdfUri);
		 
        startActivity(intent);
	}
}
