/*
 * Tests the background content check. A boot broadcast schedules a repeating alarm aimed at
 * BookChecker, and when that alarm fires offline the check is marked pending until the network
 * receiver runs it. A BookChecker broadcast runs the book and magazine listeners, which post
 * notifications whose intents open result screens. The tests learn when a check has finished from
 * a shared preference, and change server data and the saved update date to decide what counts as
 * new.
 */
package com.norridex.ppm.magazines;

import static com.norridex.ppm.TestSupport.logIn;
import static com.norridex.ppm.TestSupport.newAccount;
import static com.norridex.ppm.TestSupport.server;
import static com.norridex.ppm.TestSupport.texts;
import static com.norridex.ppm.TestSupport.waitUntil;
import static com.norridex.ppm.magazines.MagazineStoreTest.grid;
import static com.norridex.ppm.magazines.MagazineStoreTest.openStore;
import static com.norridex.ppm.magazines.MagazineStoreTest.page;
import static com.norridex.ppm.magazines.MagazineStoreTest.pager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.norridex.model.Magazine;
import com.norridex.model.MagazineList;
import com.norridex.model.UpdateListener;
import com.norridex.ppm.Constants;
import com.norridex.ppm.MainActivity;
import com.norridex.ppm.auth.LogInActivity;
import com.norridex.ppm.update.BookChecker;
import com.norridex.ppm.update.BookUpdateResultActivity;
import com.norridex.ppm.update.MagazinesUpdateResultActivity;
import com.norridex.ppm.util.BooksOrderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** True once a check has run both listeners (the magazines one runs last). */
	private boolean checked() {
		// The flag defaults to true when absent, so before any completed check this reads false.
		return !app.getSharedPreferences("com.norridex.ppm.update.MagazinesUpdateListener", Context.MODE_PRIVATE).getBoolean("firstUpdate", true);
	}

	@Test
	public void bootAlarmAndNetworkReceiversRunTheCheck() {
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Boot schedules a repeating wake-up alarm whose pending intent targets BookChecker.
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(Constants.CHECK_BOOK_PERIOD, alarm.interval);
		assertEquals(BookChecker.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		openStore(newAccount());
		// Opening the store does not add a second alarm.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		// offline, the alarm leaves the check to the network receiver
		ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
		NetworkInfo online = network.getActiveNetworkInfo();
		// A null active network reads as offline.
		shadowOf(network).setActiveNetworkInfo(null);
		shadowOf(alarms).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// The check is marked pending, and no last update date is saved.
		assertTrue(BooksOrderUtils.isUpdate(app));
		assertNull(BooksOrderUtils.getLastUpdateDate(app));

		shadowOf(network).setActiveNetworkInfo(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The connectivity broadcast runs the pending check and clears the flag.
		waitUntil(this::checked);
		assertFalse(BooksOrderUtils.isUpdate(app));
	}

	@Test
	public void newMagazinesAndBooksAreNotifiedAndOpenTheirScreens() throws Exception {
		logIn(newAccount());
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		app.sendBroadcast(new Intent(app, BookChecker.class));
		waitUntil(this::checked);
		// The first check reports nothing, so what is on the server then is the baseline.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// published after the first check, in a category of its own, so that the seeded category pages stay as they are
		server().magazines.add(new String[] {"401", "4", "Robot World", "Iwan Setiawan", "Tekno Press", "22000", "5",
				"0,0,1,0", new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "Robots at home and at work."});
		// the last book check before the newest seeded book was added
		app.getSharedPreferences("book_ordering", Context.MODE_PRIVATE).edit()
				.putLong("update_date", new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-01").getTime()).commit();
		// This check sees the new magazine and the books newer than the saved update date, so both
		// notifications appear.
		app.sendBroadcast(new Intent(app, BookChecker.class));
		waitUntil(() -> shadowOf(notifications).getAllNotifications().size() == 2);

		// Each kind has its own notification id; the magazines one opens a result screen that
		// starts the main screen on page 2.
		Notification magazines = shadowOf(notifications).getNotification(UpdateListener.MAGAZINES_UPDATE_ID);
		assertEquals("New magazines", shadowOf(magazines).getContentTitle());
		MagazinesUpdateResultActivity result = Robolectric.buildActivity(MagazinesUpdateResultActivity.class,
				shadowOf(magazines.contentIntent).getSavedIntent()).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(result).getNextStartedActivity()).setup().get();
		ViewPager pager = pager(main);
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Robot World\nIwan Setiawan\nRp.22000\n", texts(grid(page(main, pager, 2), 1)));

		Notification books = shadowOf(notifications).getNotification(UpdateListener.BOOKS_UPDATE_ID);
		assertEquals("A new books available.", shadowOf(books).getContentText());
		BookUpdateResultActivity bookResult = Robolectric.buildActivity(BookUpdateResultActivity.class,
				shadowOf(books.contentIntent).getSavedIntent()).setup().get();
		// The books notification's result screen starts the log-in screen.
		assertEquals(LogInActivity.class.getName(), shadowOf(bookResult).getNextStartedActivity().getComponent().getClassName());

		// the next check's notification carries that check's new magazines
		server().magazines.add(new String[] {"402", "4", "Robot Kids", "Iwan Setiawan", "Tekno Press", "18000", "4",
				"0,0,0,0", new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "Robots to build at home."});
		// The magazines notification is replaced under the same id, and its extra lists only this
		// check's new magazine, 402, not 401 again.
		app.sendBroadcast(new Intent(app, BookChecker.class));
		waitUntil(() -> "[402]".equals(String.valueOf(((MagazineList) shadowOf(shadowOf(notifications).getNotification(UpdateListener.MAGAZINES_UPDATE_ID).contentIntent)
				.getSavedIntent().getSerializableExtra(MagazinesUpdateResultActivity.INTENT_MAGAZINES)).getBooklist().stream().map(Magazine::getBid).toList())));
	}
}
