/*
 * Tests getting magazines through DownloadService against the StoreServer replacement, and
 * supplies steps the purchase tests reuse. mainScreen marks storage as mounted and binds the
 * service before showing the logged-in main screen. openDetails walks the store's category pages
 * until a grid holds the magazine, taps it and returns the details dialog's download button.
 * Progress is read from the notification whose id is the magazine's numeric id; assertDownloaded
 * waits for its final text and then compares the saved PDF with the server's.
 */
package com.norridex.ppm;

import static com.norridex.ppm.TestSupport.server;
import static com.norridex.ppm.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.norridex.model.Magazine;
import com.norridex.ppm.curl.MagazineCURLReaderActivity;
import com.norridex.ppm.magazines.store.MagazinesDetailsDialog;
import com.norridex.ppm.store.DownloadDatasource;
import com.norridex.ppm.util.MagazineTools;
import com.norridex.server.Accounts;
import com.norridex.server.MagazineService;
import com.util.download.DownloadService;
import com.util.download.ExternalStorage;
import com.util.download.NotificationTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** Getting a free or owned magazine through DownloadService; shared steps of the store tests. */
@RunWith(RobolectricTestRunner.class)
public class MagazineDownloadTest {

	/** A reader logged in on the main screen; the host binds a real DownloadService for the app. */
	static MainActivity mainScreen(Accounts.Account account) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestSupport.bindDownloadService();
		return MainScreenTest.mainScreen(account).get();
	}

	/** Store tab, the category pages until the magazine's cover shows, a tap on it: the details dialog. */
	static Button openDetails(MainActivity main, String bid) {
		TestSupport.withText(main, "Store").performClick();
		ViewPager categories = (ViewPager) main.findViewById(R.id.categories_pager);
		waitUntil(() -> categories.getAdapter() != null);
		// One-element arrays let the lambdas below store what they find.
		AdapterView<?>[] grid = new AdapterView<?>[1];
		// Pages are searched from index 2 onward; the assertion fails the test once no page is
		// left to try.
		for (int page = 2; grid[0] == null; page++) {
			assertTrue("No cover of magazine " + bid, page < categories.getAdapter().getCount());
			categories.setCurrentItem(page);
			// Each page gets up to three seconds: the wait ends as soon as a shown grid holds the
			// magazine, or at the deadline, after which the loop moves to the next page.
			long end = System.currentTimeMillis() + 3000;
			waitUntil(() -> (grid[0] = gridWith(main.getWindow().getDecorView(), bid)) != null
					|| System.currentTimeMillis() > end);
		}
		// Every position whose magazine has the id is clicked; performItemClick with a null view
		// goes straight to the grid's item-click listener.
		for (int i = 0; i < grid[0].getCount(); i++) {
			if (bid.equals(((Magazine) grid[0].getItemAtPosition(i)).getBid())) {
				grid[0].performItemClick(null, i, 0);
			}
		}
		return downloadButton(main);
	}

	/** The download button of the shown details dialog, once the dialog is bound to the service. */
	static Button downloadButton(MainActivity main) {
		MagazinesDetailsDialog[] details = new MagazinesDetailsDialog[1];
		// The dialog is found by its class-name tag, and its view must exist before the button can
		// be looked up in it.
		waitUntil(() -> (details[0] = (MagazinesDetailsDialog) main.getSupportFragmentManager()
				.findFragmentByTag(MagazinesDetailsDialog.class.getName())) != null && details[0].getView() != null);
		return (Button) details[0].getView().findViewById(R.id.magazine_download);
	}

	private static AdapterView<?> gridWith(View view, String bid) {
		// Only shown adapter views count, so grids on pages off screen are skipped; otherwise the
		// search recurses depth-first into the children.
		if (view instanceof AdapterView && view.isShown()) {
			for (int i = 0; i < ((AdapterView<?>) view).getCount(); i++) {
				Object item = ((AdapterView<?>) view).getItemAtPosition(i);
				if (item instanceof Magazine && bid.equals(((Magazine) item).getBid())) {
					return (AdapterView<?>) view;
				}
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AdapterView<?> found = gridWith(((ViewGroup) view).getChildAt(i), bid);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static Notification notification(int id) {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	static String notificationText(int id) {
		// A missing notification reads as an empty text, so the waits keep polling instead of
		// failing on null.
		return notification(id) == null ? "" : String.valueOf(shadowOf(notification(id)).getContentText());
	}

	/** Waits for the download's end; the magazine's PDF and cover are then in the library folder. */
	static File assertDownloaded(String bid) throws IOException {
		int id = Integer.parseInt(bid);
		// Waiting for either ending lets a failure stop the wait; the exact completed text is
		// asserted next.
		waitUntil(() -> notificationText(id).contains("completed") || notificationText(id).contains("failed"));
		assertEquals(" download completed", notificationText(id));
		// The download lands in a folder named magazine plus the id, e.g. magazine101, under the
		// app's magazines directory.
		File folder = new File(MagazineTools.getMagazinesDirectory(RuntimeEnvironment.getApplication()), "magazine" + bid);
		// The cover file is awaited separately until it is non-empty, since the notification alone
		// does not show that the cover has been written.
		waitUntil(() -> new File(folder, "image.pne").length() > 0);
		assertArrayEquals(MagazineService.pdf(server().magazines.byId(bid)), Files.readAllBytes(new File(folder, "data.pde").toPath()));
		return folder;
	}

	@Test
	public void freeMagazineDownloadsWithNotificationsIntoLibraryAndOpensInReader() throws Exception {
		Button download = openDetails(mainScreen(TestSupport.newAccount()), "101");
		assertEquals("Download", download.getText().toString());
		// Holding the server's downloads keeps the transfer open, so the ongoing progress
		// notification can be seen before it completes.
		server().purchases.holdDownloads();
		download.performClick();
		waitUntil(() -> notification(101) != null);
		assertEquals("Downloading magazine101", notificationText(101));
		assertTrue((notification(101).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		server().purchases.resumeDownloads();
		File folder = assertDownloaded("101");

		// The completed notification's content intent carries the downloaded data.pde; the reader
		// built from it shows the first of four pages.
		Intent open = shadowOf(notification(101).contentIntent).getSavedIntent();
		assertEquals(new File(folder, "data.pde").getPath(), open.getData().getPath());
		MagazineCURLReaderActivity reader = Robolectric.buildActivity(MagazineCURLReaderActivity.class, open).setup().get();
		assertEquals("1/4", ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString());

		// completion reported again after its record was cleared
		new NotificationTools(reader).addNotification("magazine101", 101, AppConstants.HUNDRED_PERCENT);
		assertEquals(" download completed", notificationText(101));
	}

	@Test
	public void interruptedDownloadIsResumedWithRange() throws Exception {
		Accounts.Account account = TestSupport.newAccount();
		account.ownedMagazines.add("203");
		MainActivity main = mainScreen(account);
		// What an interrupted download leaves: its record and the first part of the file.
		byte[] pdf = MagazineService.pdf(server().magazines.byId("203"));
		new DownloadDatasource(main).addFile(203, "magazine203");
		Files.write(new File(ExternalStorage.getTempFilePath("magazine203")).toPath(), Arrays.copyOf(pdf, 700));

		Button download = openDetails(main, "203");
		// The account owns 203, so the button offers downloading again instead of buying.
		assertEquals("Download again", download.getText().toString());
		download.performClick();
		assertDownloaded("203");
		// The server records Range headers; bytes=700- asks for everything from offset 700, right
		// after the 700 bytes already on disk.
		assertTrue(server().purchases.ranges.contains("bytes=700-"));
	}

	@Test
	public void downloadsRequestedInARowReleaseTheirWakeLockWhenDone() throws Exception {
		MainActivity main = mainScreen(TestSupport.newAccount());
		server().purchases.holdDownloads();
		Button download = openDetails(main, "101");
		download.performClick();
		waitUntil(() -> notification(101) != null);
		// The first download's lock; the server still holds that download when the second is
		// requested.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		assertTrue(first.isHeld());
		// The dialog is closed and awaited gone so openDetails finds a new dialog for 202.
		download.getRootView().findViewById(R.id.close_dialog).performClick();
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(MagazinesDetailsDialog.class.getName()) == null);
		openDetails(main, "202").performClick();
		waitUntil(() -> notification(202) != null);
		server().purchases.resumeDownloads();
		assertDownloaded("101");
		assertDownloaded("202");
		// Both the first lock and the latest one must be released once both downloads have ended.
		assertFalse(first.isHeld());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void downloadThatCannotBeWrittenIsReportedFailed() throws Exception {
		MainActivity main = mainScreen(TestSupport.newAccount());
		// a folder stands where the temporary file goes
		new File(ExternalStorage.getTempFilePath("magazine202")).mkdirs();
		openDetails(main, "202").performClick();
		waitUntil(() -> notificationText(202).contains("completed") || notificationText(202).contains("failed"));
		assertEquals("The download failed.", notificationText(202));
	}
}
