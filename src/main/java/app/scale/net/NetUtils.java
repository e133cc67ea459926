package app.scale.net;

import gogo.gogomusic.common.Protocol;
import gogo.gogomusic.playback.NoteLine;
import gogo.gogomusic.playback.PlaybackController;
import gogo.gogomusic.playback.ScoreLine;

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
	public static boolean searching2 = false;
	public static String searching="";
	public static int calculateTempo(PlaybackController pc) {
		int count = 0;
		NoteLine line = pc.getSegment(0);
		count = pc.getPosition();
		if (count == 0) {
			count = pc.getBaseTempo();
		}
		float bpm = 60.0f/count;
		float tempo = 0f;
		Vector<Integer> nlist = line.getActiveIndices();
		int nc = nlist.size();
		for (int i = 0; i < nc; i++) {
			ScoreLine sl = line.getNote(nlist.elementAt(i));
			float nl = sl.getBeatWidth();
			nl = nl*bpm*4f/sl.getBeatUnit();
			tempo += nl;
		}

		return (int) tempo;
	}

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

	public static void postScore(final PlaybackController playback,
			final int r_count, final int p_count, final int g_count,
			final int c_count, final int d_count) {
		final String url = "http://" + NetworkConfig.getHost() + ":8383/LocalScoreService";
		new Thread() {
			public void run() {
				URLConnection conn = openUrl(url);
				
				if (conn == null) {
					return;
				}

				conn.setDoOutput(true);
				conn.setDoInput(true);
				
				OutputStream out;
				try {
					out = conn.getOutputStream();
					
					if (out != null) {
				
						if (playback != null) {
							DataOutputStream dout = new DataOutputStream(out);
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
							
							ByteArrayOutputStream bout = new ByteArrayOutputStream();
							DataOutputStream tos = new DataOutputStream(bout);
							playback.writeSegments(tos);
							byte[] bp = bout.toByteArray();
							dout.writeInt(bp.length);
							dout.write(bp);
							dout.flush();
						}
					
						conn.getInputStream();
					
						out.close();
					}
				} catch (Exception e) {
					System.out.println("post score fail for : " + e.getMessage());
				}
			}
		}.start();
	}

	public static int fetchRankings(Protocol p, long[] params) {
		if (params ==  null) {
			return 503;
		}
		p.longValues = new long[params.length];
		
		String url = "https://www.scale-server.example:8443/smartscale/SSWorldRankServlet";
		int rank;
		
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
			return 506;
		} catch (MalformedURLException exp) {
			exp.printStackTrace();
		} catch (IOException exp) {
			exp.printStackTrace();
		}

		return 503;
	}

	public static void fetchTop20(Protocol p) {
		URL			durl;
		URLConnection dconn;
		DataInputStream in;
		ArrayList<String[]> day = p.rows;

		try {
			durl = new URL("https://www.scale-server.example:8443/smartscale/Top20ListServlet");
			dconn = durl.openConnection();
			in = new DataInputStream(dconn.getInputStream());
			int count = in.readInt();
			p.rows = new ArrayList<String[]>();
			for (int j = 0; j < count; j++) {
				String[] line = new String[] {in.readUTF(), in.readInt() + "", 
						in.readInt() + "", in.readInt()+ ""};
				p.rows.add(line);
			}
			in.close();
			
			ArrayList<String[]> night = p.rows;
			
			p.rows = new ArrayList<String[]>();

			for (int k = 0; k < 10; k++) {
				String dhour = day.get(0)[4];
				String nmonth = night.get(0)[2];
				long dayd = Long.parseLong(dhour);
				long nightd = Long.parseLong(nmonth);
				String[] top;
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
			
			p.setCode(100);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public static void saveSetting(final int reverbAmount) {
		new Thread() {
			public void run() {
				String url = "http://" + NetworkConfig.getHost() + ":8383/LocalSettingService?op=save"
						+ "&v1=" + reverbAmount
						+ "&v2=0&v3=0&v4=0&v5=0";
		
				try {
					URLConnection conn = NetUtils.openUrl(url);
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
					if (NetUtils.searching2){
						if (!isRingWifi(host))
						{
							if (host.isAllowed(sid)) {
								boolean current = false;
								// wait for the ring wifi to come up
								for (int i = 0; i < 10; i++) {
									current = isRingWifi(host);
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
	
	public static boolean isRingWifi(SessionHost host) {
		String dev_id = host.getDeviceId();
		
		if (dev_id != null) {
			dev_id = dev_id.trim();
		}
		
		return (dev_id != null) && 
			(dev_id.equals("ring") || dev_id.equals("\"ring\"")); //WIFI已连接
	}
	
	public static boolean isReachable(String url) {
		try {
			URL u = new URL(url);
			URLConnection c = u.openConnection();
			InputStream in = c.getInputStream();
			if (in != null) {
				int state = in.read();
				in.close();
				return state > 0;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
