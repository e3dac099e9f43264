/*
 * Static helpers the UI tests share: a test server from StoreServer.start, fresh accounts
 * registered on it, login through the real login screen, a binder for the download service, and
 * lookups of shown text in a view tree. waitUntil holds the tests together: it alternates running
 * pending main-looper work with short real sleeps. Results that arrive in real time can therefore
 * be waited for, with a 15 second limit.
 */
package com.norridex.ppm;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norridex.ppm.auth.LogInActivity;
import com.norridex.server.Accounts;
import com.norridex.server.StoreServer;
import com.util.download.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** What the tests share: the server replacement, a reader's account, waiting and finding views. */
public final class TestSupport {

	/**
	 * Counts accounts made in this JVM, so two calls never build the same address even within one
	 * nanoTime tick.
	 */
	private static final AtomicInteger READERS = new AtomicInteger();

	private TestSupport() {
	}

	public static StoreServer server() {
		return StoreServer.start();
	}

	/** A new account on the server, made by the test's own call. */
	public static Accounts.Account newAccount() {
		// The first call gives an address like reader1-<nanos>@mail.example; the password is the
		// same for every account.
		return server().accounts.register("reader" + READERS.incrementAndGet() + "-" + System.nanoTime() + "@mail.example", "secret1");
	}

	/** Logs the account in through the login screen, as a reader does; returns the screen, which has started the main screen. */
	public static LogInActivity logIn(Accounts.Account account) {
		LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
		((TextView) login.findViewById(R.id.log_email)).setText(account.email);
		((TextView) login.findViewById(R.id.log_password)).setText(account.password);
		// withText returns null when no shown view has that exact text, so a missing login button
		// fails here with an exception.
		assertTrue(withText(login, "Log in").performClick());
		// peek leaves the recorded start in place for the caller; mainScreen pops it.
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return login;
	}

	/** Does the system's part of binding the app's DownloadService: a real service's binder. */
	public static void bindDownloadService() {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric hands this binder back to any bindService call for that component; the
		// service is only created, never started or destroyed.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				Robolectric.buildService(DownloadService.class).create().get().onBind(null));
	}

	/** Runs the main looper until the condition holds, for at most 15 seconds. */
	public static void waitUntil(BooleanSupplier condition) {
		// The deadline is wall-clock time, since the condition may wait on work outside the
		// looper.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Posted work runs before each check, and the timeout is tested only after a failed
			// check, so a slow but successful condition still passes.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The shown view whose text is exactly the given one, or null. */
	public static TextView withText(Activity activity, String text) {
		return withText(activity.getWindow().getDecorView(), text);
	}

	public static TextView withText(View root, String text) {
		List<View> views = new ArrayList<>();
		// The platform search matches text loosely, so the loop below keeps only exact matches
		// that are shown.
		root.findViewsWithText((ArrayList<View>) views, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : views) {
			if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
				return (TextView) view;
			}
		}
		return null;
	}

	/** All shown texts under the view, for assertions on what a screen shows. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		// Depth-first, each TextView's text comes before its children's; one shown label gives,
		// for example, "1/3\n", and hidden views add nothing.
		if (view.isShown() && view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
