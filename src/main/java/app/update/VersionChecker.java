/*
 * Fetches the latest app version on a background thread. When it is newer than the given dotted
 * version, the APK URL goes to the listener and a second server string is stored in latestVersion.
 */
package app.update;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class VersionChecker {
	public static String latestVersion;

	public static void checkVersion(final String version,
			final VersionListener listener) {
		new Thread() {
			public void run() {
				DataInputStream din = null;
				try {
					URL url = new URL(
							"https://apphost.example:8080/ring/sccver?type=10");
					URLConnection conn = url.openConnection();
					din = new DataInputStream(
							conn.getInputStream());
					// A first int of zero or less means no version is offered.
					int v1 = din.readInt();
					if (v1 > 0) {
						int v2 = din.readInt();
						int v3 = din.readInt();
						int v4 = din.readInt();
						int newver = v1 << 24 | v2 << 16 | v3 << 8 | v4;
						String[] arr = version.split("[.]");
						if (arr.length > 3) {
							int v = Integer.parseInt(arr[0]) << 24
									| Integer.parseInt(arr[1]) << 16
									| Integer.parseInt(arr[2]) << 8;
							v |= Integer.parseInt(arr[3]);
							// The APK path and latestVersion are read only when the server version
							// is newer.
							if (v < newver) {
								String apk = "https://apphost.example:8080/ring/"
										+ din.readUTF();
								String appVersion = v1 + "." + v2 + "." + v3
										+ "." + v4;
								System.out.println("oem newest app version "
										+ appVersion);
								latestVersion = din.readUTF();
								if (!version.equals(appVersion)) {
									din.close();
									listener.onVersionFound(apk);
								}
							}
						}
					}
					din.close();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (din != null) {
						try {
							din.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			};
		}.start();
	}
}
