/*
 * Drives the feedback pages, the shake-to-trial flow, SMS code filling and the usage log under
 * Robolectric, and checks both the screens and what reaches the stub servers. Each test starts
 * from TestSupport.reset and fresh stub servers on a new temporary directory. Uploads are checked
 * by polling the files the servers write under its uploads folder. Tests that open ShakeContent or
 * call DordeRix build LinphoneActivity first.
 */
package org.velridex.newrock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.velridex.newrock.setup.FeedBackActivity;
import org.velridex.newrock.setup.FeedBackContentActivity;
import org.velridex.newrock.setup.SetupActivity;
import org.velridex.newrock.setup.ShakeContent;
import org.velridex.newrock.setup.ShakeLogin;

import dordeRix.DordeRix;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FeedbackShakeTest {
	/**
	 * Started in setUp and stopped in tearDown, so each test gets its own servers and data folder.
	 */
	private StubServers servers;
	/**
	 * Folder under the servers' data directory where received requests appear as files.
	 * waitForUpload polls it.
	 */
	private File uploads;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		File data = Files.createTempDirectory("stubdata").toFile();
		uploads = new File(data, "uploads");
		servers = new StubServers(data);
		servers.start(8080, 8787);
	}

	@After
	public void tearDown() throws Exception {
		servers.stop();
	}

	/**
	 * Polls up to 500 times at 10 ms, about five seconds in all, because uploads finish off the
	 * test thread. Returns the first file whose name starts with prefix, or fails the test.
	 */
	private File waitForUpload(String prefix) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			// listFiles returns null while the folder does not exist yet, so a null result means
			// keep waiting.
			File[] files = uploads.listFiles((dir, name) -> name.startsWith(prefix));
			if (files != null && files.length > 0) {
				return files[0];
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no upload " + prefix);
	}

	@Test
	public void feedbackPageShowsVersionFormTariffsAndBack() {
		FeedBackActivity page = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		assertEquals("NewRock 1.0", ((TextView) page.findViewById(R.id.velridexVersion)).getText().toString());
		page.findViewById(R.id.feedbackText).performClick();
		// A click only records the start intent, so the next started activity shows which page the
		// text opens.
		assertEquals(FeedBackContentActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		page.findViewById(R.id.TariffstandardText).performClick();
		// The tariff text opens a popup, not an activity, and its flow_exit view must close it.
		PopupWindow tariffs = shadowOf(page.getApplication()).getLatestPopupWindow();
		assertTrue(tariffs.isShowing());
		tariffs.getContentView().findViewById(R.id.flow_exit).performClick();
		assertFalse(tariffs.isShowing());
		page.findViewById(R.id.feedBack).performClick();
		assertEquals(LinphoneActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedbackFormChecksTextUploadsAndKeepsDrafts() throws Exception {
		FeedBackContentActivity form = Robolectric.buildActivity(FeedBackContentActivity.class).setup().get();
		form.findViewById(R.id.submitImage).performClick();
		assertEquals(form.getString(R.string.Feedbackcontentcannotbeempty), ShadowToast.getTextOfLatestToast());
		EditText text = (EditText) form.findViewById(R.id.feedbackContent1);
		// 101 copies of x, one more than the limit the toast names.
		text.setText(new String(new char[101]).replace('\0', 'x'));
		form.findViewById(R.id.submitImage).performClick();
		assertEquals(form.getString(R.string.Feedbackcontentcannotbemorethan100words), ShadowToast.getTextOfLatestToast());
		text.setText("Echo on calls");
		// Clicking the form root must store the draft, and the fresh form built below must restore
		// it.
		form.findViewById(R.id.feedbackcontentroot).performClick();
		assertEquals("Echo on calls", TestSupport.prefs().getString(form.getString(R.string.feedbackContent), ""));
		form = Robolectric.buildActivity(FeedBackContentActivity.class).setup().get();
		assertEquals("Echo on calls", ((EditText) form.findViewById(R.id.feedbackContent1)).getText().toString());
		// Toggles one and three on, and two on and then off again, which the upload later shows as
		// TYPE=1/3/.
		form.findViewById(R.id.feedbackcontentone).performClick();
		form.findViewById(R.id.feedbackcontenttwo).performClick();
		form.findViewById(R.id.feedbackcontentthree).performClick();
		form.findViewById(R.id.feedbackcontenttwo).performClick();
		((EditText) form.findViewById(R.id.phonenumber)).setText("13800001234");
		form.findViewById(R.id.submitImage).performClick();
		assertEquals(form.getString(R.string.Submissionsucceeded), ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
		// A successful submit clears the draft, so the stored value is empty rather than the x
		// fallback.
		assertEquals("", TestSupport.prefs().getString(form.getString(R.string.feedbackContent), "x"));
		String body = new String(Files.readAllBytes(waitForUpload("feedback-").toPath()), "UTF-8");
		// The upload body is made of KEY=value lines ended by CRLF.
		assertTrue(body.contains("TYPE=1/3/\r\n"));
		assertTrue(body.contains("CONTACT=13800001234\r\nCONTENT=Echo on calls\r\n"));
	}

	@Test
	public void shakeOpensTheTrialAndItsButtonsOpenFormOrSetup() {
		SensorManager sensors = (SensorManager) TestSupport.context().getSystemService(Context.SENSOR_SERVICE);
		// The shadow SensorManager starts without an accelerometer, so one is added before
		// ShakeLogin is built.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		ShakeLogin shake = Robolectric.buildActivity(ShakeLogin.class).setup().get();
		// A reading of {5, 9, 3} must not count as a shake, while {18, 9, 3} below must vibrate
		// and open ShakeContent.
		shake.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 5, 9, 3 }).build());
		assertFalse(shake.isFinishing());
		shake.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 18, 9, 3 }).build());
		assertTrue(shadowOf((Vibrator) TestSupport.context().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals(ShakeContent.class.getName(), shadowOf(shake).getNextStartedActivity().getComponent().getClassName());
		// Each button is checked on a fresh ShakeLogin, so its started activity is the only one
		// recorded.
		shake = Robolectric.buildActivity(ShakeLogin.class).setup().get();
		shake.findViewById(R.id.skipBtn).performClick();
		assertEquals(FeedBackContentActivity.class.getName(), shadowOf(shake).getNextStartedActivity().getComponent().getClassName());
		shake = Robolectric.buildActivity(ShakeLogin.class).setup().get();
		shake.findViewById(R.id.skipText).performClick();
		assertEquals(SetupActivity.class.getName(), shadowOf(shake).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void trialAsksForACodeAndRefusesWrongOnes() throws Exception {
		Robolectric.buildActivity(LinphoneActivity.class).setup();
		ShakeContent trial = Robolectric.buildActivity(ShakeContent.class).setup().get();
		EditText phone = (EditText) trial.findViewById(R.id.phonenumber_Edit);
		// Seven digits are refused with the number error. The eleven-digit number below is sent.
		phone.setText("1380000");
		trial.findViewById(R.id.get_verification).performClick();
		assertEquals(trial.getString(R.string.numbererror), ShadowToast.getTextOfLatestToast());
		phone.setText("13800001234");
		trial.findViewById(R.id.get_verification).performClick();
		// The stub server writes the request body to verify.log, so the form fields sent can be
		// checked.
		String request = new String(Files.readAllBytes(waitForUpload("verify.log").toPath()));
		assertTrue(request.startsWith("tele=13800001234&trand=") && request.contains("&lan=en"));
		// Runs the main-looper work queued after the request, after which the countdown text must
		// be visible.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, trial.findViewById(R.id.time_text).getVisibility());
		((EditText) trial.findViewById(R.id.write_verification)).setText("0000x");
		trial.findViewById(R.id.Verify_btn).performClick();
		assertEquals(View.VISIBLE, trial.findViewById(R.id.obtain_text).getVisibility());
		trial.findViewById(R.id.Verify_btn).performClick();
		trial.findViewById(R.id.Verify_btn).performClick();
		assertEquals(trial.getString(R.string.Verificationfailed), ((TextView) trial.findViewById(R.id.obtain_text)).getText().toString());
		// Failed checks add no account, but the phone number is still kept in preferences.
		assertEquals(0, TestSupport.prefs().getInt(trial.getString(R.string.pref_extra_accounts), 0));
		assertEquals("13800001234", TestSupport.prefs().getString(trial.getString(R.string.shakephonenumber), ""));
	}

	/** A GSM SMS-DELIVER PDU from an international number, with a 7-bit text. */
	private static byte[] smsPdu(String from, String text) {
		java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
		pdu.write(0x00);
		pdu.write(0x04);
		pdu.write(from.length());
		pdu.write(0x91);
		// An odd-length number gets an F pad so the digits pair up: 8613900000000 has 13 digits
		// and becomes 14.
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is written second digit first, so "86" gives parseInt("68", 16), the byte
			// 0x68.
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00);
		pdu.write(0x00);
		for (int b : new int[] { 0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00 }) {
			pdu.write(b);
		}
		// The length counts characters, not the packed bytes.
		pdu.write(text.length());
		int bits = 0, acc = 0;
		for (char c : text.toCharArray()) {
			// Each 7-bit character is placed above the bits still pending. For "Co", C (0x43)
			// leaves 7 bits; then o (0x6F) shifted by 7 makes 0x37C3, so 0xC3 is written and 6
			// bits, 0x37, carry on.
			acc |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				pdu.write(acc & 0xff);
				acc >>= 8;
				bits -= 8;
			}
		}
		// Writes out the last partial byte; its unused high bits stay zero.
		if (bits > 0) {
			pdu.write(acc & 0xff);
		}
		return pdu.toByteArray();
	}

	@Test
	public void smsFromTheVerificationSenderFillsTheCode() {
		Robolectric.buildActivity(LinphoneActivity.class).setup();
		ShakeContent trial = Robolectric.buildActivity(ShakeContent.class).setup().get();
		EditText code = (EditText) trial.findViewById(R.id.write_verification);
		// Only the second sender must fill the code, taking 4321 from the text. The first sender
		// must leave the field empty.
		for (String from : new String[] { "8613900000000", "8600000000000" }) {
			trial.sendBroadcast(new android.content.Intent("android.provider.Telephony.SMS_RECEIVED")
					.putExtra("pdus", new Object[] { smsPdu(from, "Code 4321 ok") }));
			// Runs the broadcast and any screen update it posts before the field is checked.
			ShadowLooper.idleMainLooper();
			assertEquals(from.equals("8600000000000") ? "4321" : "", code.getText().toString());
		}
	}

	/**
	 * Path where the tests expect DordeRix.writeFile to keep its log: the files folder, named by
	 * DordeRix.getImei plus .csv.
	 */
	private File usageLog(Context context) {
		return new File(context.getFilesDir(), DordeRix.getImei(context) + ".csv");
	}

	/**
	 * One log line as date,user,text stamped with the current time, the shape the log entries
	 * take.
	 */
	private static StringBuilder line(String text) {
		return new StringBuilder(DordeRix.formatDate(System.currentTimeMillis()) + ",user," + text + "\n");
	}

	@Test
	public void usageLogAppendsWithOneHeader() throws Exception {
		Context context = TestSupport.context();
		Robolectric.buildActivity(LinphoneActivity.class).setup();
		// An empty write comes first, then two lines. The file must hold the header once plus
		// those two lines, three lines in all.
		DordeRix.writeFile(context, new StringBuilder());
		DordeRix.writeFile(context, line("拨号"));
		DordeRix.writeFile(context, line("second"));
		// Read as GB2312, which must also carry the non-ASCII action intact.
		String log = new String(Files.readAllBytes(usageLog(context).toPath()), "GB2312");
		assertTrue(log.startsWith("Date,Account,Action\n"));
		assertEquals(3, log.split("\n").length);
		assertTrue(log.contains(",拨号\n"));
	}

	@Test
	public void usageLogIsUploadedWhenFullOrFromAnotherDay() throws Exception {
		Context context = TestSupport.context();
		Robolectric.buildActivity(LinphoneActivity.class).setup();
		// Seeds a log whose only entry is from an earlier day, so the next write must upload it
		// and start the file over.
		FileOutputStream old = new FileOutputStream(usageLog(context));
		old.write("Date,Account,Action\n2020_01_01 08:00:00,user,old\n".getBytes("GB2312"));
		old.close();
		DordeRix.writeFile(context, line("today"));
		File sent = waitForUpload(usageLog(context).getName());
		assertTrue(new String(Files.readAllBytes(sent.toPath()), "GB2312").contains("2020_01_01 08:00:00,user,old"));
		String log = new String(Files.readAllBytes(usageLog(context).toPath()), "GB2312");
		assertTrue(log.startsWith("Date,Account,Action\n") && log.contains("today") && !log.contains("old"));
		// Removing the first upload keeps the second waitForUpload, which uses the same prefix,
		// from finding it again.
		sent.delete();

		StringBuilder big = new StringBuilder();
		// Grows the batch to at least 10240 characters, so the write after it must upload the
		// filler and leave it out of the local file.
		while (big.length() < 10240) {
			big.append(line("filler"));
		}
		DordeRix.writeFile(context, big);
		DordeRix.writeFile(context, line("after"));
		assertTrue(new String(Files.readAllBytes(waitForUpload(usageLog(context).getName()).toPath()), "GB2312").contains("filler"));
		assertFalse(new String(Files.readAllBytes(usageLog(context).toPath()), "GB2312").contains("filler"));
	}
}
