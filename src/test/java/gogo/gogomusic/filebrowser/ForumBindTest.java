/*
 * Drives the accounts dialog of ActivityHistory against a ForumServer that holds one forum user,
 * lily. Setup resets the globals, makes the history folder and starts the server. Teardown clears
 * the session's binding, saves that cleared account and stops the server, so no binding reaches
 * the next test. The bind helper types a name and password, presses OK and waits for the toast the
 * dialog answers with. The second test checks that a new password the dialog refuses leaves the
 * saved one unchanged.
 */
package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.PlayerConfig;
import gogo.gogomusic.common.Protocol;
import gogo.gogomusic.common.SmartEncrypt;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ForumServer;

/** Accounts dialog against the forum stand-in: bind the user to a forum account. */
@RunWith(RobolectricTestRunner.class)
public class ForumBindTest {
	private Context context;
	private ForumServer forum;

	@Before
	public void forumWithAUser() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// the user is loaded from this test's accounts database
		AppGlobals.reset();
		AppGlobals.getScaleDir(context);
		new File(AppGlobals.getRootPath(), "history").mkdirs();
		forum = ForumServer.start();
		// The server keeps the MD5 of the password, so typing "secret" matches it and "guess" does
		// not.
		forum.users.put("lily", Protocol.md5("secret"));
	}

	@After
	public void unbind() {
		AppGlobals.getSession(context).setSession(null, null);
		PlayerConfig.saveAccount(AppGlobals.getSession(context), context);
		ForumServer.stop();
	}

	/**
	 * Polls up to 600 times, 50 ms apart (about 30 s), idling the main looper each time so the
	 * posted reply can raise its toast. The latest toast stays from the call before, so
	 * consecutive calls need different answers; otherwise the loop would stop on the old toast at
	 * once.
	 */
	private static void bind(Dialog dialog, String name, String password, String answer) throws Exception {
		((EditText) dialog.findViewById(R.id.userInfoEditTextBindForumName)).setText(name);
		((EditText) dialog.findViewById(R.id.userinfoEditTextBindPwd)).setText(password);
		dialog.findViewById(R.id.userInfoButtonBindOk).performClick();
		for (int i = 0; i < 600 && !answer.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(answer, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void userLineBindsAForumAccount() throws Exception {
		ActivityHistory history = Robolectric.buildActivity(ActivityHistory.class).setup().get();
		history.findViewById(R.id.historyTextViewCurrentUser).performClick();
		Dialog accounts = ShadowDialog.getLatestDialog();
		accounts.findViewById(R.id.userInfoButtonBind).performClick();

		bind(accounts, "nobody", "secret", "用户名不存在！");
		bind(accounts, "lily", "guess", "密码错误！");
		bind(accounts, "lily", "secret", "账号绑定成功！");
		// After the third try the server records lily as bound, and the account reread from
		// storage carries lily as its token.
		assertTrue(forum.bound.contains("lily"));
		String user = AppGlobals.getSession(context).getUserName();
		assertEquals("lily", PlayerConfig.openAccount(user, context).getToken());
	}

	@Test
	public void tooLongNewPasswordKeepsTheOldOne() throws Exception {
		PlayerConfig user = AppGlobals.getSession(context);
		user.setPassword(SmartEncrypt.encrypt("old"));
		PlayerConfig.saveAccount(user, context);
		try {
			ActivityHistory history = Robolectric.buildActivity(ActivityHistory.class).setup().get();
			history.findViewById(R.id.historyTextViewCurrentUser).performClick();
			Dialog accounts = ShadowDialog.getLatestDialog();
			accounts.findViewById(R.id.userInfoButtonSet).performClick();
			((EditText) accounts.findViewById(R.id.userInfoEditTextSetOldPwd)).setText("old");
			((EditText) accounts.findViewById(R.id.userInfoEditTextSetNewPwd)).setText("sixteen letters!");
			// "sixteen letters!" is 16 characters long; after OK, the account reread from storage
			// must still hold the encrypted "old".
			accounts.findViewById(R.id.userInfoButtonSetOk).performClick();
			assertEquals(SmartEncrypt.encrypt("old"), PlayerConfig.openAccount(user.getUserName(), context).getPassword());
		} finally {
			// Clears the password set above on the session object that getSession returned.
			user.setPassword(null);
		}
	}
}
