/*
 * Sends info-level messages to Android's log only while the static enabled flag is true.
 */
package gogo.gogomusic.common;

import android.util.Log;

public class Logger {
	public static boolean enabled = false;
	public static void log(String tag,String msg){
		if(enabled){
			Log.i(tag, msg);
		}
	}
}
