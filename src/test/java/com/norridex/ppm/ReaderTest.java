/*
 * Tests for the page-curl reader, fed a PDF copied from the app's assets into a folder per
 * magazine on Robolectric's external storage. open builds the reader from an ACTION_VIEW intent
 * whose data is that file's path, then runs the main looper for half a second so posted rendering
 * work lands. swipe and tap send down, move and up touch events and idle the same way. Whether a
 * page has been drawn is judged from Robolectric's bitmap descriptions, which record what was
 * drawn onto a bitmap.
 */
package com.norridex.ppm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.norridex.ppm.curl.CurlView;
import com.norridex.ppm.curl.MagazineCURLReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	@Test
	public void pagesShowTurnOnSwipeAndLastPageIsRemembered() throws Exception {
		// The bundled welcome file has three pages, as the 1/3 counter shows.
		byte[] pdf = Files.readAllBytes(Paths.get("src/main/assets/initial/welcome/data.pde"));
		File data = magazine("m1", pdf);
		ActivityController<MagazineCURLReaderActivity> controller = open(data);
		MagazineCURLReaderActivity reader = controller.get();
		CurlView curl = reader.findViewById(R.id.pdf_curl_view);
		waitUntilRendered(curl);
		// texts ends every shown TextView with a newline, hence the trailing line break in each
		// expected counter.
		assertEquals("1/3\n", TestSupport.texts(reader.findViewById(R.id.pdf_control_button)));

		// A swipe from 80% to 20% of the width turns forward one page; indexes are zero-based, so
		// index 1 is page 2.
		swipe(curl, 0.8f, 0.2f);
		assertEquals(1, curl.getCurrentIndex());
		waitUntilRendered(curl);
		// the controls show the page that is shown now
		tap(curl);
		tap(curl);
		SeekBar slider = reader.findViewById(R.id.pageSlider);
		assertEquals("2/3\n", TestSupport.texts(reader.findViewById(R.id.pdf_control_button)));
		// The slider is zero-based too: progress 1 stands for page 2 and a max of 2 covers three
		// pages.
		assertEquals(1, slider.getProgress());
		assertEquals(2, slider.getMax());

		// dragging the slider to its end shows the last page
		swipe(slider, 0.5f, 1f);
		assertEquals("3/3\n", TestSupport.texts(reader.findViewById(R.id.pdf_control_button)));
		assertEquals(2, curl.getCurrentIndex());

		// After a full teardown, a new reader for the same file opens at index 2, so the position
		// outlives the activity and is kept per file.
		controller.pause().stop().destroy();
		MagazineCURLReaderActivity again = open(data).get();
		assertEquals(2, ((CurlView) again.findViewById(R.id.pdf_curl_view)).getCurrentIndex());
		assertEquals("3/3\n", TestSupport.texts(again.findViewById(R.id.pdf_control_button)));
		// another magazine starts on its first page
		assertEquals(0, ((CurlView) open(magazine("m2", pdf)).get().findViewById(R.id.pdf_curl_view)).getCurrentIndex());
	}

	@Test
	public void landscapeShowsTheOddLastPageOnce() throws Exception {
		// Adds the landscape qualifier before the reader is built, so the reader is created in a
		// landscape configuration.
		RuntimeEnvironment.setQualifiers("+land");
		CurlView curl = open(magazine("m3", Files.readAllBytes(Paths.get("src/main/assets/initial/welcome/data.pde"))))
				.get().findViewById(R.id.pdf_curl_view);
		swipe(curl, 0.8f, 0.2f);
		// pages 2 and 3, then past the last leaf: the back of page 3 is blank
		swipe(curl, 0.8f, 0.2f);
		// Two forward swipes over three pages stop at index 2, the last page, instead of running
		// past it.
		assertEquals(2, curl.getCurrentIndex());
		Bitmap bitmap = Bitmap.createBitmap(curl.getWidth(), curl.getHeight(), Bitmap.Config.ARGB_8888);
		curl.draw(new Canvas(bitmap));
		// The description begins with the target bitmap's own entry, so searching from position 1
		// finds any other bitmap drawn onto it; -1 means no rendered page was drawn.
		assertEquals(-1, shadowOf(bitmap).getDescription().indexOf("Bitmap (", 1));
	}

	@Test
	public void fileThatCannotBeOpenedShowsOpenFailed() throws Exception {
		// not a PDF, and a PDF encrypted for another reader
		for (byte[] content : new byte[][] { "<html>error</html>".getBytes(), "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\ntrailer << /Encrypt 2 0 R >>\n".getBytes() }) {
			ActivityController<MagazineCURLReaderActivity> controller = open(magazine("broken", content));
			MagazineCURLReaderActivity reader = controller.get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Both bad inputs must lead to the same open-failed dialog, not to a crash.
			assertEquals(reader.getString(R.string.open_failed), shadowOf(dialog).getTitle().toString());
			// performClick returns true only when a click listener was attached to the button.
			assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
			// Running the looper lets the posted dismissal and the finish take effect.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(reader.isFinishing());
			// Each reader is torn down before the next input, so later dialog lookups see only the
			// new reader's dialog.
			controller.pause().stop().destroy();
		}
	}

	private static File magazine(String id, byte[] pdf) throws Exception {
		// Each id gets its own folder under the magazines path, so the saved page of one magazine
		// cannot leak into another; mkdirs leaves an existing folder as it is.
		File dir = new File(Environment.getExternalStorageDirectory(), "PpmIndobook/magazines/" + id);
		dir.mkdirs();
		// Files.write replaces any earlier content, so a reused id always holds the given bytes.
		return Files.write(new File(dir, "data.pde").toPath(), pdf).toFile();
	}

	private static ActivityController<MagazineCURLReaderActivity> open(File data) {
		ActivityController<MagazineCURLReaderActivity> controller = Robolectric.buildActivity(MagazineCURLReaderActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(data.getPath()))).setup();
		idleFor(500);
		return controller;
	}

	/** Until the shown page is drawn from its render instead of the loading placeholder. */
	private static void waitUntilRendered(View view) {
		TestSupport.waitUntil(() -> {
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			String drawn = shadowOf(bitmap).getDescription();
			// Position 0 holds the snapshot's own "Bitmap (" entry, so a match after it means a
			// rendered page was drawn, and the missing loading_text rules out the placeholder.
			return drawn.indexOf("Bitmap (", 1) > 0 && !drawn.contains("loading_text");
		});
	}

	private static void swipe(View view, float fromX, float toX) {
		long time = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		// All three events share one down time, and the move lands halfway; for 0.8 to 0.2 it
		// falls at 0.5 of the width, at mid-height.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.getWidth() * fromX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, view.getWidth() * (fromX + toX) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, view.getWidth() * toX, y, 0));
		idleFor(500);
	}

	private static void tap(View view) {
		// Equal start and end points give a touch that never moves.
		swipe(view, 0.5f, 0.5f);
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
