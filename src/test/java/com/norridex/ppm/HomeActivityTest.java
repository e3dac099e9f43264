package com.norridex.ppm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norridex.ppm.auth.LogInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void launcherOpensLoginScreen() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(home.isFinishing());

		LogInActivity login = Robolectric.buildActivity(LogInActivity.class, next).setup().get();
		assertNotNull(login.findViewById(R.id.log_email));
		assertNotNull(login.findViewById(R.id.log_password));
	}
}
