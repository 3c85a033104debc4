/*
 * Starts the main activity with and without a stored account and checks what the first screen
 * shows, which screen opens, whether the default account reaches the registered state and which
 * service or activity is launched. Each test begins from the state TestSupport.reset leaves, so
 * accounts stored in one test do not reach another.
 */
package org.velridex.newrock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.velridex.newrock.setup.SetupActivity;

/** The start: the main screen, its menu, the core with the stored accounts. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@Test
	public void startShowsMenuAndRegistersStoredAccount() {
		// Account index 0 becomes the core's default proxy, so its identity below is built from
		// this user and host.
		TestSupport.storeAccount(0, "1001", "secret", "127.0.0.2");
		LinphoneActivity activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		String screen = TestSupport.screenText(activity.getWindow().getDecorView());
		// Prints the collected screen text so a failing label check can be compared by eye.
		System.out.println("---- first screen ----\n" + screen + "----------------------");
		for (int label : new int[] { R.string.button_history, R.string.button_contacts, R.string.button_contacts_velridex,
				R.string.work_orders_title, R.string.button_settings }) {
			assertTrue(screen.contains(activity.getString(label)));
		}
		// The dialer fragment is the one placed in the container on start.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof HistoryContactFragment);
		assertEquals("sip:1001@127.0.0.2", LinphoneManager.getLc().getDefaultProxyConfig().getIdentity());
		assertEquals(RegistrationState.RegistrationOk, LinphoneManager.getLc().getDefaultProxyConfig().getState());
		assertTrue(screen.contains("sip:1001@127.0.0.2 " + activity.getString(R.string.status_connected)));
		// Starting the activity also starts LinphoneService, and it is the first service
		// Robolectric recorded.
		assertEquals(LinphoneService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void startWithoutAccountOpensSetup() {
		// No account is stored here, so the activity sends the user to setup instead of showing
		// the dialer.
		LinphoneActivity activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
	}
}
