/*
 * Checks the launcher HomeActivity in two cases. With no extras it starts LogInActivity and
 * finishes. With a notification's file name it first moves files of the old flat storage layout
 * into per-magazine folders, then opens that file in the reader and finishes.
 */
package com.norridex.ppm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.norridex.ppm.curl.MagazineCURLReaderActivity;

import com.norridex.ppm.auth.LogInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void launcherOpensLoginScreen() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent next = shadowOf(home).getNextStartedActivity();
		// next is consumed here, so the login activity below is built from the very intent the
		// launcher sent.
		assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(home.isFinishing());

		LogInActivity login = Robolectric.buildActivity(LogInActivity.class, next).setup().get();
		assertNotNull(login.findViewById(R.id.log_email));
		assertNotNull(login.findViewById(R.id.log_password));
	}

	@Test
	public void launcherMovesOldLayoutAndOpensNotifiedFile() throws Exception {
		File root = new File(Environment.getExternalStorageDirectory(), "PpmIndobook");
		root.mkdirs();
		// The byte values 1 and 2 tag the cover and the data file, so the assertions can tell
		// which moved where: 41.png becomes magazines/41/image.pne and 41.pde becomes
		// magazines/41/data.pde.
		Files.write(new File(root, "41.png").toPath(), new byte[] { 1 });
		Files.write(new File(root, "41.pde").toPath(), new byte[] { 2 });
		String data = new File(root, "magazines/41/data.pde").getPath();

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent().putExtra("norridex.indobook.notification.file_name", data)).setup().get();
		assertEquals(1, Files.readAllBytes(new File(root, "magazines/41/image.pne").toPath())[0]);
		assertEquals(2, Files.readAllBytes(new File(data).toPath())[0]);
		// Once both files have moved, no plain file may remain directly in the root folder.
		assertEquals(0, root.listFiles(File::isFile).length);

		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(MagazineCURLReaderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		// The reader receives the notified path as the intent's data, with the view action.
		assertEquals(data, next.getData().getPath());
		assertTrue(home.isFinishing());
	}
}
