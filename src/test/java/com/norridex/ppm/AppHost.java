/*
 * Runs the app under Robolectric as a host would: it starts the StoreServer, builds the launcher
 * HomeActivity, then builds each activity the current one started, from the starting intent, until
 * one starts no other. It then prints the visible texts of that last screen by walking its view
 * tree depth-first. Finally it renders the screen's decor view into a PNG.
 */
package com.norridex.ppm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norridex.server.StoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example: does the host's part. It starts the server replacement, launches the launcher
 * activity, follows the activities it starts, prints the texts of the screen it reaches and saves
 * that screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		StoreServer.start();
		Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent next;
		// getNextStartedActivity consumes the recorded intent, so each turn of the loop moves
		// exactly one activity forward.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			// Class.forName yields Class<?>, hence the unchecked cast that the method's annotation
			// silences.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			activity = Robolectric.buildActivity(type, next).setup().get();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		printTexts(root);
		// The bitmap takes the decor view's laid-out size after setup(); in native graphics mode,
		// draw renders real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so a target folder must already exist
		// there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text falls back to the hint; String.valueOf turns a null hint into "null",
			// which the next check drops along with empty strings.
			String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
			if (!shown.isEmpty() && !"null".equals(shown)) {
				System.out.println("  " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
