/*
 * Reads the device model name from android.os.Build, echoing it to standard output, and the SDK
 * level.
 */
package gogo.gogomusic.common;

import android.annotation.SuppressLint;
import android.os.Build;

public class DeviceInfo {
    @SuppressLint("NewApi")
	public static String getModel(){
		String str=Build.MODEL;//型号
		System.out.println(str);
		return str;
    }
	public static int getSdkVersion(){
		return Build.VERSION.SDK_INT;
	}
}
