/*
 * Network helpers for scoring: a tempo figure from track 0 of a playback engine, a background
 * binary post of a score whose payload includes that tempo, a merge of a downloaded top-20 list
 * into a protocol object's rows, and a one-byte reachability probe.
 */
package app.scale.net;

import app.device.link.DeviceConnector;
import app.device.link.DeviceNet;
import gogo.gogomusic.common.FileUtils;
import gogo.gogomusic.common.Protocol;
import gogo.gogomusic.pitch.LineLayout;
import gogo.gogomusic.pitch.PageCache;
import gogo.gogomusic.pitch.PlaybackEngine;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

public class NetUtils {
	public static int calculateTempo(PlaybackEngine pc) {
		int count = 0;
		LineLayout line = pc.getTrack(0);
		// When the frame rate value is zero the length is used; if both are zero, the float
		// division yields infinity, not an exception.
		count = pc.getFrameRateValue();
		if (count == 0) {
			count = pc.getLength();
		}
		float bpm = 60.0f/count;
		float tempo = 0f;
		Vector<Integer> nlist = line.activeOrder();
		int nc = nlist.size();
		for (int i = 0; i < nc; i++) {
			PageCache sl = line.getItem(nlist.elementAt(i));
			float nl = sl.getCounter();
			// Each active item adds counter*(60/count)*4/beats: with count 60, counter 8 and beats
			// 4 it adds 8. The sum is truncated to an int at return.
			nl = nl*bpm*4f/sl.getBeats();
			tempo += nl;
		}

		return (int) tempo;
	}

	public static void postScore(final PlaybackEngine playback,
			final int r_count, final int p_count, final int g_count,
			final int c_count, final int d_count) {
		final String url = "http://" + DeviceConnector.loadLocalHost() + ":8383/LocalScoreService";
		new Thread() {
			public void run() {
				URLConnection conn = DeviceNet.openUrl(url);
				
				// Without a connection nothing is sent and no error is reported.
				if (conn == null) {
					return;
				}

				conn.setDoOutput(true);
				conn.setDoInput(true);
				
				OutputStream out = null;
				InputStream reply = null;
				try {
					out = conn.getOutputStream();
					
					if (out != null) {
				
						if (playback != null) {
							DataOutputStream dout = new DataOutputStream(out);
							// Calendar.MONTH is zero-based, so January goes out as 0.
							Calendar c = Calendar.getInstance();
							dout.writeInt(c.get(Calendar.YEAR));
							dout.writeInt(c.get(Calendar.MONTH));
							dout.writeInt(c.get(Calendar.DATE));
							dout.writeInt(c.get(Calendar.HOUR_OF_DAY));
							dout.writeInt(c.get(Calendar.MINUTE));
							dout.writeInt(c.get(Calendar.SECOND));
							
							dout.writeInt(r_count);
							dout.writeInt(p_count);
							dout.writeInt(g_count);
							dout.writeInt(c_count);
							dout.writeInt(d_count);

							dout.writeInt(calculateTempo(playback));
							
							// Tracks are buffered first so that their byte length can precede them
							// on the stream.
							ByteArrayOutputStream bout = new ByteArrayOutputStream();
							DataOutputStream tos = new DataOutputStream(bout);
							playback.writeTracks(tos);
							byte[] bp = bout.toByteArray();
							dout.writeInt(bp.length);
							dout.write(bp);
							dout.flush();
						}
					
						// The reply stream is requested even when playback is null, so a request
						// with an empty body still goes out.
						reply = conn.getInputStream();
					
						out.close();
					}
				} catch (Exception e) {
					System.out.println("post score fail for : " + e.getMessage());
				} finally {
					FileUtils.closeQuietly(reply);
					FileUtils.closeQuietly(out);
				}
			}
		}.start();
	}

	public static void fetchTop20(Protocol p) {
		URL			durl;
		URLConnection dconn;
		DataInputStream in = null;
		// The rows already on p are consumed by the merge below, because this refers to that same
		// list rather than a copy.
		ArrayList<String[]> day = p.rows != null ? p.rows : new ArrayList<String[]>();

		try {
			durl = new URL("https://www.scale-server.example:8443/smartscale/Top20ListServlet");
			dconn = durl.openConnection();
			in = new DataInputStream(dconn.getInputStream());
			int count = in.readInt();
			ArrayList<String[]> fetched = new ArrayList<String[]>();
			for (int j = 0; j < count; j++) {
				String[] line = new String[] {in.readUTF(), in.readInt() + "", 
						in.readInt() + "", in.readInt()+ ""};
				fetched.add(line);
			}
			in.close();
			
			ArrayList<String[]> night = fetched;
			
			p.rows = new ArrayList<String[]>();

			// A list that has run out loses each comparison; fewer than ten rows in all give a
			// shorter list.
			for (int k = 0; k < 10 && (!day.isEmpty() || !night.isEmpty()); k++) {
				String dhour = day.isEmpty() ? "-1" : day.get(0)[4];
				String nmonth = night.isEmpty() ? "-1" : night.get(0)[2];
				long dayd = Long.parseLong(dhour);
				long nightd = Long.parseLong(nmonth);
				String[] top;
				// A day row needs a numeric fifth field. A value of 30 against a fetched third
				// field of 25 takes the day row, which is rebuilt with only slots 0 and 2 filled.
				// Ties go to the fetched row.
				if (dayd > nightd) {
					top = new String[4];
					top[0] = day.get(0)[1];
					top[2] = dhour;
					day.remove(0);
				} else {
					top = night.get(0);
					night.remove(0);
				}
				p.rows.add(top);
			}
			
			// Reached only when the download and merge finish; after an IO failure p.rows and the
			// code stay as they were.
			p.setCode(100);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileUtils.closeQuietly(in);
		}

	}
	
	public static boolean isReachable(String url) {
		try {
			URL u = new URL(url);
			URLConnection c = u.openConnection();
			InputStream in = c.getInputStream();
			if (in != null) {
				try {
					int state = in.read();
					// Only a first byte above zero counts as reachable; an empty body (-1), a zero
					// byte or any error gives false.
					return state > 0;
				} finally {
					in.close();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
