/*
 * Holds one user's account and option flags, with a ScaleHandle carrying further settings, and
 * persists them through AccountDbHelper as an ordered string list. Legacy binary .account files in
 * the history/account folder are read by readAccountFile and moved into the database by
 * listAccounts and loadAccount, each deleting the file only after a successful insert. toStrings
 * and fromStrings must keep the same field order: indexes 0 to 13 hold the fields here and
 * ScaleHandle continues from index 14. The last signed-in name is kept separately in a
 * current_user file.
 */
package gogo.gogomusic.common;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** * 用户帐号管理 */
public class PlayerConfig {
	// account data format version
	private int version=1048833;
	private String userName="";
	private String password="";
	private String sessionId="";
	private String sessionKey="";
	public boolean autoLogin=false;
	public boolean rememberPassword=false;
	public boolean vip=false;
	public boolean soundEnabled=false;
	public boolean notifyEnabled=true;
	public boolean wifiOnly=false;
	public boolean offline=false;
	public int level=2;
	private int kind=1;
	public boolean pending;

	/**
	 * Null marks an account that saveAccount inserts rather than updates.
	 */
	private ScaleHandle settings;
	/** The robot tour runs on the menu screens until the user turns it off. */
	public boolean isRobotGuide = true;

	/**
	 * Parses the list written by toStrings; a flag is true only for the exact text "true", and a
	 * short list or a non-numeric number throws rather than returning null.
	 */
	private static PlayerConfig fromStrings(String[] sa) {
 PlayerConfig account = new PlayerConfig();
 account.version = Integer.parseInt(sa[0]);
 account.kind = Integer.parseInt(sa[1]);
 account.userName = sa[2];
 account.password = sa[3];
 account.sessionId = sa[4];
 account.sessionKey = sa[5];
 account.soundEnabled = "true".equals(sa[6]);
 account.level = Integer.parseInt(sa[7]);
 account.rememberPassword = "true".equals(sa[8]);
 account.wifiOnly = "true".equals(sa[9]);
 account.autoLogin = "true".equals(sa[10]);
 account.notifyEnabled = "true".equals(sa[11]);
 account.vip = "true".equals(sa[12]);
 account.offline = "true".equals(sa[13]);
 account.settings = ScaleHandle.fromStrings(sa, 14);
 return account;
	}

	/**
	 * A leading int of 1 means a UTF string follows; any other value means null and nothing more
	 * is read.
	 */
	public static String readNullableString(DataInputStream in) throws IOException {
 return in.readInt() == 1 ? in.readUTF() : null;
	}

	/** * @return 当前的用户列表 */
	public static ArrayList<String> listAccounts(Context context) {
 String path = getAccountDir();
 String[] fs = new File(path).list();
 AccountDbHelper db = new AccountDbHelper(context);
 // Each legacy file is migrated while listing: its name minus the eight-character ".account"
 // suffix is read, inserted into the database, and the file is deleted only when insert returns a
 // row id above 0.
 for (int i = 0; i < fs.length; i++) {
        if (fs[i].endsWith(".account")) {
        String userName = fs[i].substring(0, fs[i].length() - 8);
        PlayerConfig account = PlayerConfig.readAccountFile(userName);
        if (account != null) {
                if (db.insertAccount(account.userName, PlayerConfig.toStrings(account)) > 0) {
                PlayerConfig.deleteAccountFile(account.userName);
            }
        }
    }
}
 return db.listNames();
	}

	private static ArrayList<String> toStrings(PlayerConfig account) {
 ArrayList<String> ss = new ArrayList<String>();
 ss.add("" + account.version);
 ss.add("" + account.kind);
 // Null strings are stored as empty, so a null password comes back as "" after fromStrings and
 // getPassword turns it back into null.
 ss.add(nullToEmpty(account.userName));
 ss.add(nullToEmpty(account.password));
 ss.add(nullToEmpty(account.sessionId));
 ss.add(nullToEmpty(account.sessionKey));
 ss.add("" + account.soundEnabled);
 ss.add("" + account.level);
 ss.add("" + account.rememberPassword);
 ss.add("" + account.wifiOnly);
 ss.add("" + account.autoLogin);
 ss.add("" + account.notifyEnabled);
 ss.add("" + account.vip);
 ss.add("" + account.offline);
 ScaleHandle.toStrings(ss, account);
 return ss;

	}

	public static void activate(PlayerConfig account, Context context) {
 // Records the name that readCurrentUser returns at the next start, publishes the account to
 // AppGlobals, then persists it.
 PlayerConfig.writeCurrentUser(account.getUserName());
 AppGlobals.setSession(account);
 PlayerConfig.saveAccount(account, context);
	}

	public static void removeAccount(String userName, Context context) {
 new AccountDbHelper(context).deleteByName(userName);
	}

	public static PlayerConfig loadAccount(String userName, Context context) {
 PlayerConfig account = null;
 AccountDbHelper db = new AccountDbHelper(context);
 // A null result covers both a missing row and unparsable content; either way the account is
 // rebuilt from the legacy file, or as a default account when no file exists, and inserted.
 String[] vs = db.queryContent(userName);
 if (vs == null) {
        account = readAccountFile(userName);
        if (db.insertAccount(userName, toStrings(account)) > 0) {
        deleteAccountFile(userName);
    }
} else {
        account = fromStrings(vs);
        // When ScaleHandle.restoreIfNewer reports true the whole account is written back through
        // saveAccount; otherwise only the settings go to ScaleHandle.saveToDisk under the user
        // name.
        if (ScaleHandle.restoreIfNewer(account)) {
                saveAccount(account, context);
        } else {
                ScaleHandle.saveToDisk(account.settings, userName);
        }
}
 return account;
	}

	public static void saveAccount(PlayerConfig account, Context context) {
 AccountDbHelper db = new AccountDbHelper(context);
 // An account without settings is treated as new and gets fresh settings and an insert; one with
 // settings has ScaleHandle.commit run before toStrings serialises it for the update.
 if (account.settings == null) {
        account.settings = new ScaleHandle();
        db.insertAccount(account.userName, toStrings(account));
} else {
        ScaleHandle.commit(account);
        db.updateAccount(account.userName, toStrings(account));
}
	}

	public static PlayerConfig openAccount(String userName, Context context) {
 return PlayerConfig.loadAccount(userName, context);
	}

	public static void deleteAccountFile(String userName) {
 new File(getAccountDir() + "/" + userName + ".account").delete();
	}

	private static String nullToEmpty(String s) {
 return (s == null) ? "" : s;
	}

	private static PlayerConfig createDefaultAccount(String userName) {
 PlayerConfig account = new PlayerConfig();
 // Null, empty and "admin" all map to the kind 0 admin account, whose key prefix is empty; any
 // other name gets kind 1.
 if (userName == null || userName.length() <= 0 || "admin".equals(userName)) {
        account.userName = "admin";
        account.kind = 0;
} else {
        account.userName = userName;
        account.kind = 1;
}
 // Settings are looked up with the name as passed, which may be null or empty, before falling back
 // to a new ScaleHandle.
 account.settings = ScaleHandle.loadFromDisk(userName);
 if (account.settings == null) {
        account.settings = new ScaleHandle();
}

 return account;
	}

	public static PlayerConfig readAccountFile(String userName) {
 File saf = new File(getAccountDir() + "/" + userName + ".account");
 PlayerConfig account = null;
 // A missing or zero-length file yields the default account, and every other path also builds one,
 // so this never returns null.
 if (!saf.exists() || saf.length() <= 0) {
        account = createDefaultAccount(userName);
} else {
        account = new PlayerConfig();
        DataInputStream in = null;
        try {
                in = new DataInputStream(new FileInputStream(saf));
                // Fields are read in the fixed order they were written; a version below 1048832
                // leaves every field at its default and settings null, while version 1048832 skips
                // the option flags but still reads settings.
                int version = in.readInt();
                // oldest supported format
                if (version >= 1048832) {
                        account.version = version;
                        account.kind = in.readInt();
                        account.userName = readNullableString(in);
                        account.password = readNullableString(in);
                        account.sessionId = readNullableString(in);
                        account.sessionKey = readNullableString(in);
                // newer format carries the option flags
                if (version >= 1048833) {
                        account.soundEnabled = in.readBoolean();
                        account.level = in.readInt();
                        account.rememberPassword = in.readBoolean();
                        // This flag is stored as an int, not a boolean, and counts as set when
                        // positive.
                        account.wifiOnly = in.readInt() > 0;
                        account.autoLogin = in.readBoolean();
                        account.notifyEnabled = in.readBoolean();
                        account.vip = in.readBoolean();
                        account.offline = in.readBoolean();
                }
                account.settings = ScaleHandle.readFromStream(userName, in);
        }
        } catch (Exception e) {
                // Any read error, a truncated file included, replaces the partly filled account
                // with a default one.
                account = createDefaultAccount(userName);
                e.printStackTrace();
        } finally {
                if (in != null) {
                        try {
                                in.close();
                        } catch (IOException e) {
                                e.printStackTrace();
                        }
                }
        }
}
 return account;
	}

	public static void writeCurrentUser(String userName) {
 // The file is rewritten from the start on every call, holding the format version int followed by
 // the UTF name.
 File f = new File(getAccountDir() + "/" + "current_user");
 if (!f.exists()) {
        try {
                f.createNewFile();
        } catch (IOException e) {
                e.printStackTrace();
        }
}
 try {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        out.writeInt(1048833);
        out.writeUTF(userName);
        out.close();
} catch (Exception e) {
        e.printStackTrace();
}
	}

	private static String getAccountDir() {
 // mkdir creates a single level, so history and then account are made one after the other under
 // the base directory.
 String dir = AppConfig.getBaseDir() + "/history";
 File f = new File(dir);
 if (!f.exists()) {
        f.mkdir();
}
 dir = dir + "/account";
 f = new File(dir);
 if (!f.exists()) {
        f.mkdir();
}
 return dir;

	}

	public static String readCurrentUser() {
 File f = new File(getAccountDir() + "/" + "current_user");
 String userName = "admin";
 if (f.exists()) {
        DataInputStream in;
        try {
                in = new DataInputStream(new FileInputStream(f));
                int version = in.readInt();
                if (version >= 1048832) {
                        userName = in.readUTF();
                }
                in.close();
        } catch (Exception e) {
                e.printStackTrace();
        }
}
 return userName;
	}

	public String getSessionId() {
 return sessionId;
	}

	public void setUserName(String userName) {
 this.userName=userName;
	}

	public void setSession(String sessionId,String sessionKey) {
 this.sessionId = sessionId;
 this.sessionKey=sessionKey;
	}

	public String getSessionKey() {
 return sessionKey;
	}

	public void setPassword(String password) {
 this.password = ((password==null || password.length() <= 0) ? null : password);
	}

	public ScaleHandle getSettings() {
 return this.settings;
	}

	public String getUserName() {
 return this.userName;
	}

	public String getKeyPrefix() {
 // Kind 0, the admin account, uses unprefixed keys; others get the name plus an underscore, e.g.
 // "bob" gives "bob_".
 if(this.kind==0){
        return "";
}
 return this.userName+"_";
	}

	public String getPassword() {
 if(password==null || password.length()<=0){
        password=null;
}
 return this.password;
	}

	public int getKind() {
 return this.kind;
	}

	public static void saveConfig(PlayerConfig account, Context context) {
 saveAccount(account, context);
	}

	public static void saveUserName(String userName) {
 writeCurrentUser(userName);
	}

	public static void bindSession(PlayerConfig account, Context context) {
 activate(account, context);
	}

	/** The per-user records folder, favourites and player settings are keyed by the prefix. */
	public String getUserId() {
 return getKeyPrefix();
	}





	/** The bound forum account; empty while none is bound. */
	public String getToken() {
 return getSessionId();
	}

	public String getNickname() {
 return getUserName();
	}
}
