/*
 * Exercises PlayerConfig's account store on a freshly set-up root. It covers creating, listing,
 * opening, activating and removing accounts, changing and clearing passwords, migrating an old
 * binary account file into the database, and keeping medal counts per user. Before each test,
 * AppGlobals' private static scaleDirPath is cleared by reflection and reset() is called, so
 * getScaleDir builds the root again instead of reusing the previous test's. Passwords are stored
 * as SmartEncrypt.encrypt output and are compared with that same call.
 */
package gogo.gogomusic.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	private Context context;

	@Before
	public void freshRoot() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// scaleDirPath is private and static, so reflection is the only way to null it. The null
		// target in set() marks a static field.
		Field dir = AppGlobals.class.getDeclaredField("scaleDirPath");
		dir.setAccessible(true);
		dir.set(null, null);
		AppGlobals.reset();
		AppGlobals.getScaleDir(context);
	}

	private PlayerConfig create(String name, String password) {
		PlayerConfig account = new PlayerConfig();
		account.setUserName(name);
		account.setPassword(SmartEncrypt.encrypt(password));
		PlayerConfig.saveAccount(account, context);
		return account;
	}

	@Test
	public void createSwitchAndDeleteAccounts() {
		// With no account activated, the session is "admin".
		assertEquals("admin", AppGlobals.getSession(context).getUserName());
		create("bob smith", "pw");
		assertTrue(PlayerConfig.listAccounts(context).contains("bob smith"));

		PlayerConfig bob = PlayerConfig.openAccount("bob smith", context);
		assertEquals(SmartEncrypt.encrypt("pw"), bob.getPassword());
		PlayerConfig.activate(bob, context);
		assertSame(bob, AppGlobals.getSession(context));
		// The user id is the name plus an underscore, so "bob smith" becomes "bob smith_".
		assertEquals("bob smith_", AppConfig.getInstance(context).getUserId());

		// After reset, the session is loaded again from the stored current user, which shows that
		// activate persisted the choice.
		AppGlobals.reset();
		assertEquals("bob smith", AppGlobals.getSession(context).getUserName());
		assertEquals("bob smith", PlayerConfig.readCurrentUser());

		PlayerConfig.removeAccount("bob smith", context);
		assertFalse(PlayerConfig.listAccounts(context).contains("bob smith"));
	}

	@Test
	public void passwordIsChangedAndCleared() {
		PlayerConfig bob = create("bob", "old");
		bob.setPassword(SmartEncrypt.encrypt("new"));
		PlayerConfig.saveAccount(bob, context);
		assertEquals(SmartEncrypt.encrypt("new"), PlayerConfig.openAccount("bob", context).getPassword());
		// A null password survives the save and comes back null, not as an empty string.
		bob.setPassword(null);
		PlayerConfig.saveAccount(bob, context);
		assertNull(PlayerConfig.openAccount("bob", context).getPassword());
	}

	@Test
	public void oldAccountFileIsMigratedIntoTheDatabase() throws Exception {
		File file = new File(AppGlobals.getRootPath() + "/history/account/ann.account");
		file.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		// The writes follow the old account file layout: two ints, then four strings each preceded
		// by an int 1, then booleans and ints. The asserts below show the second string becomes
		// the password, the third the token, and the 3 the level.
		out.writeInt(1048833);
		out.writeInt(1);
		for (String s : new String[] { "ann", "pw", "forum", "key" }) {
			out.writeInt(1);
			out.writeUTF(s);
		}
		out.writeBoolean(true);
		out.writeInt(3);
		out.writeBoolean(false);
		out.writeInt(1);
		out.writeBoolean(false);
		out.writeBoolean(true);
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.close();

		assertTrue(PlayerConfig.listAccounts(context).contains("ann"));
		// The migration imports the file and then deletes it.
		assertFalse(file.exists());
		PlayerConfig ann = PlayerConfig.openAccount("ann", context);
		assertEquals("pw", ann.getPassword());
		assertEquals("forum", ann.getToken());
		assertEquals(3, ann.level);
		assertTrue(ann.wifiOnly);
	}

	@Test
	public void medalCountsAreKeptPerUser() {
		ScaleHandle coins = AppGlobals.getHandle(context);
		// Syncing twice leaves slot 8 at 30, so a sync does not add the count again.
		coins.addValue(8, 30);
		CoinSync.sync(AppGlobals.getSession(context), context);
		assertEquals(30, coins.getValue(8));
		CoinSync.sync(AppGlobals.getSession(context), context);
		assertEquals(30, coins.getValue(8));
		// Two adds of 10 leave slot 0 at 10, while slot 8 kept its sum, so addValue treats these
		// indexes differently.
		coins.addValue(0, 10);
		coins.addValue(0, 10);
		assertEquals(10, coins.getValue(0));
		// The admin's values are saved before switching users, so that loadAccount can read them
		// back below.
		PlayerConfig.saveConfig(AppGlobals.getSession(context), context);

		PlayerConfig bob = create("bob", "pw");
		PlayerConfig.activate(PlayerConfig.openAccount("bob", context), context);
		// The newly activated user's handle starts at 0 for slot 8.
		assertEquals(0, AppGlobals.getHandle(context).getValue(8));

		AppGlobals.reset();
		PlayerConfig admin = PlayerConfig.loadAccount("admin", context);
		assertEquals(30, admin.getSettings().getValue(8));
		assertEquals(10, admin.getSettings().getValue(0));
	}
}
