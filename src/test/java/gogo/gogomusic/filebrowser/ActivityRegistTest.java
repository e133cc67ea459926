/*
 * Runs ActivityRegist against a local ActivationServer, which is started before and stopped after
 * each test. Each test enters a number, presses OK and reads the message of the alert that
 * follows. It covers a refused activation, a too-short number that is rejected before any request
 * is made, and a stored activation record for another device, which verifyEncryption reports as
 * -1.
 */
package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.common.SmartEncrypt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.activation.ActivationServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityRegistTest {
	/**
	 * Each test instance gets its own server, so requests counts only the current test's calls.
	 */
	private final ActivationServer server = new ActivationServer();

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private String register(String number) throws Exception {
		ActivityRegist activity = Robolectric.buildActivity(ActivityRegist.class).setup().get();
		((EditText) activity.findViewById(R.id.registEditText)).setText(number);
		((Button) activity.findViewById(R.id.registButtonOk)).performClick();
		AlertDialog dialog = null;
		// The activation is answered off the main thread, so the test polls up to 500 times at 50
		// ms, draining the main looper, until an alert appears.
		for (int i = 0; i < 500 && dialog == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		}
		return ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getMessage().toString();
	}

	@Test
	public void neverActivatedInstallIsSentToRegistrationAndTheServerRefuses() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// 0 is what an install that was never activated reports. It is the same before and after
		// the refusal.
		assertEquals(0, SettingDevice.verifyEncryption(context));
		assertEquals(context.getString(R.string.string_regist_regist_failure), register("123456"));
		assertEquals(1, server.requests);
		assertEquals(0, SettingDevice.verifyEncryption(context));
		assertEquals("", SmartEncrypt.getSecret());
	}

	@Test
	public void shortNumberIsRejectedWithoutAsking() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A three-digit number is rejected locally, so the request count stays 0.
		assertEquals(context.getString(R.string.string_regist_input_not_null), register("123"));
		assertEquals(0, server.requests);
	}

	@Test
	public void activationRecordOfAnotherDeviceIsIllegal() {
		Context context = RuntimeEnvironment.getApplication();
		// An activation record is written straight into the "smartencrypt" preferences with a
		// device value that does not match this one.
		context.getSharedPreferences("smartencrypt", Context.MODE_PRIVATE).edit()
				.putString("code", "0123456789abcdef0123456789abcdef").putString("device", "another").commit();
		assertEquals(-1, SettingDevice.verifyEncryption(context));
		SmartEncrypt encrypt = new SmartEncrypt(context);
		// activate returns false for this record, and verify still reports -1 afterwards.
		assertTrue(!encrypt.activate(1, "error", 123456));
		assertEquals(-1, encrypt.verify());
	}
}
