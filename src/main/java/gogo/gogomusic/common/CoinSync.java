package gogo.gogomusic.common;

import android.content.Context;

/** Folds the coins just won into the stored medal counts of the account. */
public class CoinSync {
	public static void sync(PlayerConfig account, Context context) {
		PlayerConfig.saveAccount(account, context);
	}
}
