/*
 * Talks HTTP to the scale server and to the device host kept by DeviceConnector, and runs the
 * device search. connectWifi drives a SessionHost on a background thread and reports the result as
 * event 1001. fetchWorldRank fills a Protocol with nine ranks, and loadSettings and postSetting
 * read and write the device's settings.
 */
package app.device.link;

import app.scale.net.SessionHost;
import gogo.gogomusic.common.Protocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DeviceNet {
	/**
	 * Must be true before connectWifi's thread runs, or the search reports null at once.
	 */
	public static boolean searching = false;
	public static String tag="";
	/**
	 * Returns null when the URL is malformed or opening fails, so callers check for null.
	 */
	public static URLConnection openUrl(String url) {
		URLConnection conn = null;
		try {
			URL u = new URL(url);
			conn = u.openConnection();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return conn;
	}

	public static int fetchWorldRank(Protocol p, long[] params) {
		if (params ==  null) {
			return 503;
		}
		// At least nine long so all nine ranks fit, and left as zeros if the request fails.
		p.longValues = new long[Math.max(params.length, 9)];
		
		String url = "https://www.scale-server.example:8443/smartscale/SSWorldRankServlet";
		int rank;
		
		// Every parameter goes into the query, e.g. {5, 7} gives "?m0=5&m1=7".
		for (int i = 0; i < params.length; i++) {
			if (i == 0) {
				url += "?";
			} else {
				url += "&";
			}
			url += "m" + i + "=" + params[i];
		}

		try {
			URL			durl;
			URLConnection dconn;
			DataInputStream in;

			durl = new URL(url);
			dconn = durl.openConnection();
			in = new DataInputStream(dconn.getInputStream());
			for (int i = 0; i < 9; i++) {
				rank = in.readInt();
				// Ranks outside 1 to 1000 are stored as 0, e.g. 42 stays 42 while 1500 becomes 0.
				if (rank > 0) {
					if (rank > 1000) {
						p.longValues[i] = 0;
					} else {
						p.longValues[i] = rank;
					}
				} else {
					p.longValues[i] = 0;
				}
			}
			in.close();
			p.setCode(23);
			// 506 means success; 503 means no parameters, a bad URL or a failed read, including
			// fewer than nine ints.
			return 506;
		} catch (MalformedURLException exp) {
			exp.printStackTrace();
		} catch (IOException exp) {
			exp.printStackTrace();
		}

		return 503;
	}

	public static int[] loadSettings() {
		String url = "http://" + DeviceConnector.loadLocalHost() + ":8383/LocalSettingService?op=load";
		try {
			URLConnection conn = DeviceNet.openUrl(url);
			if (conn == null) {
				return null;
			}
			DataInputStream in = new DataInputStream(conn.getInputStream());
			int[] values = new int[5];
			for (int i = 0; i < values.length; i++) {
				values[i] = in.readInt();
			}
			in.close();
			return values;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void postSetting(final int reverbAmount) {
		new Thread() {
			public void run() {
				String url = "http://" + DeviceConnector.loadLocalHost() + ":8383/LocalSettingService?op=save"
						+ "&v1=" + reverbAmount
						+ "&v2=0&v3=0&v4=0&v5=0";
		
				try {
					URLConnection conn = DeviceNet.openUrl(url);
					if (conn == null) {
						return;
					}
		
					InputStream in = conn.getInputStream();
					in.read();
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public static void connectWifi(final SessionHost host) {
		new Thread()
		{
			public void run() {
				String extra = null;
				String sid = host.getSessionId();
				if (sid != null) {
					if (DeviceNet.searching){
						if (!isRingDevice(host))
						{
							if (host.isAllowed(sid)) {
								// Up to ten checks 1.5 s apart, then one more pause, so a network
								// that never appears costs about 16.5 s.
								boolean current = false;
								// wait for the ring wifi to come up
								for (int i = 0; i < 10; i++) {
									current = isRingDevice(host);
									if (current) {
										break;
									} else {
										pause();
									}
								}
								
								pause();
								
								System.out.println("current wifi " + current);
								
								if (current) {
									extra = host.getUserName();
								}
							}
						} else {
							extra = host.getUserName();
						}
					}
				}
				
				// Always sent, so the page can leave the search. extra stays null when there is no
				// session id, no search, no allowed join or no device network.
				host.onEvent(1001,  extra);
			}
		}.start();
	}

	private static void pause() {
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static boolean isRingDevice(SessionHost host) {
		String dev_id = host.getDeviceId();
		
		if (dev_id != null) {
			dev_id = dev_id.trim();
		}
		
		// The id is trimmed and accepted bare or in double quotes, since Android may report SSIDs
		// in quotes.
		return (dev_id != null) && 
			(dev_id.equals("ring") || dev_id.equals("\"ring\"")); //WIFI已连接
	}
}
