/*
 * Robolectric tests of the setup screen's two ways in, typed SIP credentials and a PIN that
 * fetches a provisioning file, plus the scan guide that leads to it. Each test gets a fresh
 * temporary data folder holding a copy of provisioning/1234.cfg, which is handed to StubServers on
 * ports 8080 and 8787. The PIN tests point the app at those servers through the stored PIN list
 * URL. startSetup always sets up the main screen before the setup screen. The tests then check the
 * result in the preference slots (through TestSupport.key), LinphoneManager's proxy configs, the
 * usage log file and the latest toast.
 */
package org.velridex.newrock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.StrictMode;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.velridex.newrock.setup.SetupActivity;

import dordeRix.DordeRix;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	/**
	 * Started in setUp and stopped in tearDown; pinLoginErrorsToast also stops and restarts it
	 * mid-test, so it is running again when tearDown stops it.
	 */
	private StubServers servers;
	/**
	 * A new temporary folder per test, so files a test writes into it, such as
	 * provisioning/5555.cfg, never reach another test.
	 */
	private File data;

	@Before
	public void setUp() throws Exception {
		// Runs before and after every test, so one test's core and database helpers never reach
		// the next.
		TestSupport.reset();
		data = Files.createTempDirectory("stubdata").toFile();
		new File(data, "provisioning").mkdirs();
		// The source path is relative, so the tests must run with the project folder as the
		// working directory, or setUp fails on a missing file; the target never exists yet because
		// the folder is new.
		Files.copy(new File("stubs/data/provisioning/1234.cfg").toPath(), new File(data, "provisioning/1234.cfg").toPath());
		servers = new StubServers(data);
		// Port 8080 is the one in the PIN list URL that startSetup stores.
		servers.start(8080, 8787);
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
		servers.stop();
	}

	/**
	 * Only the PIN tests pass true; the SIP tests leave the PIN list unset.
	 */
	private SetupActivity startSetup(boolean withPinList) {
		if (withPinList) {
			// commit writes at once, so the set is stored before either activity is built.
			TestSupport.prefs().edit().putStringSet(TestSupport.context().getString(R.string.pref_pinlist_key),
					new HashSet<String>(Collections.singleton("http://127.0.0.1:8080/"))).commit();
		}
		// The main screen is set up first and its controller is dropped; the tests later reach the
		// core only through LinphoneManager.
		Robolectric.buildActivity(LinphoneActivity.class).setup();
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		// The login screen has just made leaked cursors fatal; earlier tests' loaders leave some.
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		return setup;
	}

	/**
	 * Unlike applyPin it neither idles the looper nor waits, so the callers read preferences and
	 * toasts straight after the click.
	 */
	private void sipLogin(SetupActivity setup, String user, String password, String domain) {
		((EditText) setup.findViewById(R.id.setup_username)).setText(user);
		((EditText) setup.findViewById(R.id.setup_password)).setText(password);
		((EditText) setup.findViewById(R.id.setup_domain)).setText(domain);
		setup.findViewById(R.id.setup_apply).performClick();
	}

	private String usageLog(Context context) throws Exception {
		// The log is read as GB2312 because the checked row holds Chinese text, which another
		// charset would not match; a missing log file makes this throw.
		return new String(Files.readAllBytes(new File(context.getFilesDir(), DordeRix.getImei(context) + ".csv").toPath()), "GB2312");
	}

	@Test
	public void sipLoginStoresRegistersAndLogs() throws Exception {
		SetupActivity setup = startSetup(false);
		// The domain keeps its port, and the identity checked below keeps it too.
		sipLogin(setup, "1001", "secret", "127.0.0.2:5070");
		assertEquals("1001", TestSupport.prefs().getString(TestSupport.key(R.string.pref_username_key, 0), null));
		// One login in slot 0 makes the account count 1, the same slot + 1 rule that
		// TestSupport.storeAccount follows.
		assertEquals(1, TestSupport.prefs().getInt(setup.getString(R.string.pref_extra_accounts), 0));
		LinphoneProxyConfig lpc = LinphoneManager.getLc().getDefaultProxyConfig();
		assertEquals("sip:1001@127.0.0.2:5070", lpc.getIdentity());
		assertEquals(RegistrationState.RegistrationOk, lpc.getState());
		// The log row holds the username, a comma and the event text.
		assertTrue(usageLog(setup).contains("1001,SIP注册"));
		// A successful login closes the screen itself.
		assertTrue(setup.isFinishing());
	}

	@Test
	public void sipLoginErrorsToast() {
		SetupActivity setup = startSetup(false);
		String[][] cases = { { "", "secret", "127.0.0.2", "first_launch_no_login_password" },
				{ "10@01", "secret", "127.0.0.2", "domain_error_char" },
				{ "1001", "secret", "pbx.example", "domain_error_account" },
				{ "1001", "secret", "300.1.1.1", "domain_error_account" },
				{ "1001", "secret", "127.0.0.1", "network_error_account" } };
		for (String[] c : cases) {
			sipLogin(setup, c[0], c[1], c[2]);
			// The resource name is turned into an id at run time; a misspelt name gives 0, and
			// getString(0) then throws Resources.NotFoundException instead of failing the assert.
			int id = setup.getResources().getIdentifier(c[3], "string", setup.getPackageName());
			// The resource name is the assert message, so a failure tells which row broke.
			assertEquals(c[3], setup.getString(id), ShadowToast.getTextOfLatestToast());
		}
		// None of the refused logins may leave a proxy config behind.
		assertEquals(0, LinphoneManager.getLc().getProxyConfigList().length);
	}

	@Test
	public void registeredAccountAndAccountLimitAreRefused() {
		// Slot 0 holds this account before the screen opens, so the same user and domain typed
		// below are refused as already registered.
		TestSupport.storeAccount(0, "1001", "secret", "127.0.0.2");
		SetupActivity setup = startSetup(false);
		sipLogin(setup, "1001", "secret", "127.0.0.2");
		assertEquals(setup.getString(R.string.account_had_registered), ShadowToast.getTextOfLatestToast());
		// Slots 1 and 2 make three stored accounts, so the fourth login, 1004, is refused on the
		// limit rather than as a duplicate.
		TestSupport.storeAccount(1, "1002", "secret", "127.0.0.2");
		TestSupport.storeAccount(2, "1003", "secret", "127.0.0.2");
		sipLogin(setup, "1004", "secret", "127.0.0.2");
		assertEquals(setup.getString(R.string.register_limit), ShadowToast.getTextOfLatestToast());
		// The count stays 3, so neither refused login added a slot.
		assertEquals(3, TestSupport.prefs().getInt(setup.getString(R.string.pref_extra_accounts), 0));
	}

	// Taps apply in PIN mode and waits for the fetch to end: the new message, or null for none
	private String applyPin(SetupActivity setup, String pin) throws InterruptedException {
		((EditText) setup.findViewById(R.id.setup_pin)).setText(pin);
		// The count is taken before the click, so only a toast shown by this fetch counts as a
		// result.
		int toasts = ShadowToast.shownToastCount();
		setup.findViewById(R.id.setup_apply_pin).performClick();
		// At most 500 rounds of 10 ms, about 5 seconds; the sleep gives the fetch's own thread
		// time, and idling the main looper runs whatever it posts back, until a toast shows or the
		// screen finishes.
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts && !setup.isFinishing(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// A timeout with no toast also returns null, the same as success, so callers confirm
		// success through isFinishing and the stored values.
		return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
	}

	@Test
	public void pinLoginFetchesProvisioningAndRegisters() throws Exception {
		SetupActivity setup = startSetup(true);
		// The other button swaps the PIN form for the sign-in form, and back swaps it back; the
		// PIN is only entered after that round trip.
		setup.findViewById(R.id.other_button).performClick();
		assertEquals(View.VISIBLE, setup.findViewById(R.id.sign_in).getVisibility());
		assertEquals(View.GONE, setup.findViewById(R.id.pin_in).getVisibility());
		setup.findViewById(R.id.back).performClick();
		assertEquals(View.VISIBLE, setup.findViewById(R.id.pin_in).getVisibility());
		// null means no toast, which is the success path here.
		assertNull(applyPin(setup, "1234"));
		// Username, MAC and display name come from the copied 1234.cfg, stored in slot 0.
		assertEquals("2001", TestSupport.prefs().getString(TestSupport.key(R.string.pref_username_key, 0), null));
		assertEquals("00:1A:2B:3C:4D:5E", TestSupport.prefs().getString(TestSupport.key(R.string.pref_account_mac_key, 0), null));
		assertEquals("Field 1", TestSupport.prefs().getString(TestSupport.key(R.string.pref_displayname_key, 0), null));
		LinphoneProxyConfig lpc = LinphoneManager.getLc().getDefaultProxyConfig();
		assertEquals("sip:2001@127.0.0.4:5060", lpc.getIdentity());
		assertEquals(RegistrationState.RegistrationOk, lpc.getState());
		assertTrue(setup.isFinishing());
	}

	@Test
	public void pinLoginErrorsToast() throws Exception {
		SetupActivity setup = startSetup(true);
		String failed = setup.getString(R.string.can_not_get_username);
		// An empty PIN gets its own message.
		assertEquals(setup.getString(R.string.first_launch_no_pin_login), applyPin(setup, ""));
		// No 9999.cfg exists, so the fetch fails.
		assertEquals(failed, applyPin(setup, "9999"));
		// With the servers up, the failed fetch leaves subscriptionAddress unset.
		assertNull(LinphoneManager.getInstance().subscriptionAddress);
		// A file holding only a password line yields the same failure and adds no proxy config.
		Files.write(new File(data, "provisioning/5555.cfg").toPath(), "SIP1 Register Pswd :x\n".getBytes());
		assertEquals(failed, applyPin(setup, "5555"));
		assertEquals(0, LinphoneManager.getLc().getProxyConfigList().length);
		// With the servers down, the same PIN 9999 now fails differently underneath: the toast is
		// unchanged, but subscriptionAddress is set.
		servers.stop();
		assertEquals(failed, applyPin(setup, "9999"));
		assertEquals("sip:MAC1234567890AB@224.0.1.75", LinphoneManager.getInstance().subscriptionAddress);
		servers.start(8080, 8787);
		// Slot 0 now holds the account and MAC that 1234.cfg gives, so fetching 1234 again is
		// refused as already registered.
		TestSupport.storeAccount(0, "2001", "pin2001", "127.0.0.4:5060");
		TestSupport.prefs().edit().putString(TestSupport.key(R.string.pref_account_mac_key, 0), "00:1A:2B:3C:4D:5E").commit();
		assertEquals(setup.getString(R.string.account_had_registered), applyPin(setup, "1234"));
	}

	@Test
	public void scanGuideShowsPictureAndOpensSetup() {
		ScanGuideActivity guide = Robolectric.buildActivity(ScanGuideActivity.class).setup().get();
		View image = guide.findViewById(R.id.scan_guide_image);
		// Robolectric runs with an English locale by default, so the English picture is expected.
		assertEquals(R.drawable.scan_guide_en, shadowOf(image.getBackground()).getCreatedFromResId());
		image.performClick();
		// getNextStartedActivity takes the intent off the shadow's queue; tapping the picture
		// starts setup and closes the guide.
		assertEquals(SetupActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}
}
