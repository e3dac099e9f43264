/*
 * Tests the library shelf on the main screen and the settings screen that moves magazines between
 * internal storage and an SD card. The card's root comes from an environment variable and is wiped
 * and recreated around each test. The magazine helper builds a magazine folder from the bundled
 * welcome assets. The first test expects the welcome magazine beside a stored one, then opens and
 * deletes the stored one; the second moves an internal magazine to the card, first with no free
 * space reported and then with space registered.
 */
package com.norridex.ppm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.Preference;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norridex.ppm.curl.MagazineCURLReaderActivity;
import com.norridex.ppm.helpers.FileSystem;
import com.norridex.ppm.magazines.library.BookshelfView;
import com.norridex.ppm.settings.MagazineLocationActivity;
import com.norridex.ppm.settings.SettingsActivity;
import com.norridex.server.Accounts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The library tab and moving magazines between the storage roots. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/** The SD card's root, given in SECONDARY_STORAGE by surefire as a device gives it. */
	private final File sdCard = new File(System.getenv("SECONDARY_STORAGE"));

	/**
	 * mkdirs returns false if the folder still exists, so the assertion also checks that the
	 * delete removed it.
	 */
	@Before
	public void insertSdCard() {
		FileSystem.deleteDirectory(sdCard);
		assertTrue(sdCard.mkdirs());
	}

	@After
	public void removeSdCard() {
		FileSystem.deleteDirectory(sdCard);
	}

	@Test
	public void libraryListsBundledAndStoredMagazinesOpensAndDeletes() throws Exception {
		File stored = magazine(sdCard, "issue7");
		Accounts.Account account = TestSupport.newAccount();
		account.credit(25000);
		MainActivity main = MainScreenTest.mainScreen(account).get();
		GridView shelf = (BookshelfView) main.findViewById(R.id.library_view);
		// Two entries are expected, the welcome magazine the app copies from its assets and the
		// one stored on the card; the child count waits until both cells are laid out.
		TestSupport.waitUntil(() -> shelf.getAdapter().getCount() == 2 && shelf.getChildCount() == 2);
		assertEquals("Balance : Rp.25000", ((TextView) main.findViewById(R.id.txt_balance)).getText().toString());
		File welcome = new File(Environment.getExternalStorageDirectory(), "PpmIndobook/magazines/welcome");
		assertTrue(new File(welcome, "data.pde").isFile());
		// The casts fail unless each cell shows a decoded BitmapDrawable; both covers are expected
		// at width 10.
		for (int i = 0; i < 2; i++) {
			assertEquals(10, ((BitmapDrawable) ((ImageView) shelf.getChildAt(i)).getDrawable()).getBitmap().getWidth());
		}

		int position = 1; // newest first: the stored magazine is older than the copied one
		// Clicking the stored magazine must start the reader with that magazine's data.pde as the
		// intent's data.
		shelf.performItemClick(shelf.getChildAt(position), position, position);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(MagazineCURLReaderActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(new File(stored, "data.pde").getPath(), open.getData().getPath());

		// The long-click listener is called directly; it asks for confirmation, and after the
		// positive button the shelf reloads to one entry and the stored data file is gone.
		shelf.getOnItemLongClickListener().onItemLongClick(shelf, shelf.getChildAt(position), position, position);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.delete_magazine_confirmation), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> shelf.getAdapter().getCount() == 1);
		assertEquals(main.getString(R.string.delete_magazine_success), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(stored, "data.pde").exists());
	}

	@Test
	public void magazineMovesToTheSdCardWhenItHasRoom() throws Exception {
		// External storage is marked mounted before the internal magazine is created in it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File internal = magazine(Environment.getExternalStorageDirectory(), "issue9");
		// without a card there is nowhere to move to
		removeSdCard();
		// While the card folder is absent the location preference is disabled; after the card
		// returns, a newly built settings screen enables it.
		assertFalse(Robolectric.buildActivity(SettingsActivity.class).setup().get()
				.findPreference(SettingsActivity.PREF_MAGAZINE_LOCATION).isEnabled());
		insertSdCard();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference location = settings.findPreference(SettingsActivity.PREF_MAGAZINE_LOCATION);
		assertTrue(location.isEnabled());
		ListView list = settings.getListView();
		// Clicking the list row at the preference's order starts MagazineLocationActivity, whose
		// intent is then taken from the settings activity.
		list.performItemClick(null, location.getOrder(), 0);
		MagazineLocationActivity moves = Robolectric.buildActivity(MagazineLocationActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		GridView grid = moves.findViewById(R.id.magazines_list);
		TestSupport.waitUntil(() -> grid.getChildCount() == 1);
		Button move = grid.getChildAt(0).findViewById(R.id.magazine_move_button);
		assertEquals(moves.getString(R.string.move_to_external), move.getText().toString());

		// the SD card reports no free space: the magazine stays
		move.performClick();
		// The wait needs both the error dialog and the button enabled again, which together mark
		// the refused move as finished.
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && move.isEnabled());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Data tidak dipindah"));
		assertTrue(new File(internal, "data.pde").isFile());
		assertFalse(new File(sdCard, "PpmIndobook/magazines/issue9").exists());

		// Registers block counts for the card's path so the free-space check passes on the next
		// attempt.
		ShadowStatFs.registerStats(sdCard, 1000, 1000, 1000);
		move.performClick();
		// The row's button is looked up afresh on each poll until it shows the move-to-internal
		// label, which marks the move as done.
		TestSupport.waitUntil(() -> moves.getString(R.string.move_to_internal).equals(((Button) grid.getChildAt(0).findViewById(R.id.magazine_move_button)).getText().toString()));
		assertTrue(new File(sdCard, "PpmIndobook/magazines/issue9/data.pde").isFile());
		assertTrue(new File(sdCard, "PpmIndobook/magazines/issue9/image.pne").isFile());
		assertFalse(internal.exists());
	}

	/**
	 * Creates root/PpmIndobook/magazines/<id> with copies of the bundled welcome cover and data.
	 * The fixed old modification time makes it older than the welcome copy the app writes, which
	 * sets the shelf order the first test relies on.
	 */
	private static File magazine(File root, String id) throws Exception {
		File dir = new File(root, "PpmIndobook/magazines/" + id);
		dir.mkdirs();
		File bundled = new File("src/main/assets/initial/welcome");
		Files.copy(new File(bundled, "image.pne").toPath(), new File(dir, "image.pne").toPath());
		Files.copy(new File(bundled, "data.pde").toPath(), new File(dir, "data.pde").toPath());
		dir.setLastModified(1000000000000L);
		return dir;
	}
}
