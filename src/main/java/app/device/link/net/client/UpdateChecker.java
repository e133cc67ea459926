/*
 * Fetches the latest version record for a product on a background thread, prints it as a dotted
 * version, and keeps its feature text in a static field. If that version differs from the running
 * one, it hands the installer link to the session host.
 */
package app.device.link.net.client;

import app.scale.net.SessionHost;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class UpdateChecker
{
	public static String features;
	
	/**
	 * Returns at once; features is set only later, by the spawned thread.
	 */
	public static void check(final String appId, final SessionHost host,
			final int productId) {
		new Thread() {
			public void run() {
				URLConnection dconn;
				DataInputStream in = null;
				String newver;
				
				URL dt;
				try {
					dt = new URL("https://www.scale-server.example:8443/ring/sccver?type=" + productId);
					dconn = dt.openConnection();
					in = new DataInputStream(dconn.getInputStream());
					int ver = in.readInt();
					if (ver > 0) {
						int ver2 = in.readInt();
						int ver3 = in.readInt();
						int ver4 = in.readInt();
						String 	installer = "https://www.scale-server.example:8443/ring/" + in.readUTF();
						newver = ver + "." + ver2 + "." + ver3 + "." + ver4;			

						System.out.println("scc newest app version " + newver);
						
						features = in.readUTF();
						// Any difference triggers the handover, whether the fetched version is
						// older or newer.
						if (appId.equals(newver) == false) {
							in.close();
							host.setSessionId(installer);
						}
					}
					
					in.close();
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e2) {
						}
					}
				}
			}
		}.start();
	}
}
