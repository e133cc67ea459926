/*
 * Sends a count to the stored local host's save service and prints the integer total the host
 * returns; it does nothing when no host is stored, and read errors are only printed.
 */
package app.device.link;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class CornReporter {

	public static void reportCorn(int ss) {
		String host = DeviceConnector.loadLocalHost();
		if (host == null) return;
		String query = "http://" + host + ":8383/LocalSaveCornService?c=" + ss;
		URLConnection con = DeviceNet.openUrl(query);
		try {
			InputStream is = con.getInputStream();
			DataInputStream dis = new DataInputStream(is);
			int total;
			try {
				total = dis.readInt();
			} finally {
				dis.close();
			}
			System.out.println("total Corn " + total);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
