/*
 * Drives the launcher activity through its storage-permission rationale, the permission grant and
 * the hand-off to the main shell, all under Robolectric on the JVM.
 */
package com.jalrevex.ring.scc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppIndexActivityTest {

	@Test
	public void launcherAsksForStorageThenOpensTheShell() throws Exception {
		AppIndexActivity index = Robolectric.buildActivity(AppIndexActivity.class).setup().get();
		AlertDialog rationale = null;
		// Polls up to 250 times at 100 ms, about 25 s, and idles the main looper each round so
		// that a dialog posted from another thread gets shown.
		for (int i = 0; i < 250 && rationale == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			rationale = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		}
		assertNotNull(rationale);
		rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
				shadowOf(index).getLastRequestedPermission().requestedPermissions[0]);

		// Robolectric only records the permission request, so the test grants the permissions and
		// calls the result callback itself; granting first lets any permission check inside the
		// callback see them as held.
		shadowOf(index.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		index.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});

		Intent next = null;
		// the splash thread starts the shell, then finishes
		for (int i = 0; i < 250 && (next == null || next.getComponent() == null || !index.isFinishing()); i++) {
			Thread.sleep(100);
			// getNextStartedActivity removes the intent it returns, so it is read only until one
			// with a component arrives, while the loop keeps waiting for the activity to be
			// finishing as well.
			if (next == null || next.getComponent() == null) next = shadowOf(index).getNextStartedActivity();
		}
		assertEquals(AppMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(index.isFinishing());
	}
}
