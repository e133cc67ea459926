/*
 * Builds WXEntryActivity with an intent carrying a _wxapi_command_type extra, then checks that it
 * forwards that extra to AppMainActivity with FLAG_ACTIVITY_SINGLE_TOP and finishes itself.
 */
package com.jalrevex.ring.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalrevex.ring.scc.android.AppMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	@Test
	public void weChatsAnswerIsHandedToTheShell() {
		Intent answer = new Intent().putExtra("_wxapi_command_type", 1);
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
		Intent next = shadowOf(entry).getNextStartedActivity();
		assertEquals(AppMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("_wxapi_command_type", 0));
		// The flag is tested with a mask because other flags may also be set on the intent.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		assertTrue(entry.isFinishing());
	}
}
