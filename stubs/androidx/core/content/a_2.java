package androidx.core.content;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for the support library's (obfuscated) ContextCompat, which is not served here: a(..)
 * is checkSelfPermission. The class "a" beside it is the name PermissionHelper probes to learn
 * that the library is present.
 */
public class a_2 {
	public static int a(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}

class a {
}
