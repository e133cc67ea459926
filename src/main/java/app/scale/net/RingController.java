/*
 * Works out how the app reaches its server, using background threads. checkAndSync clears optionP,
 * starts a bonded-device scan, then on another thread reads a name from the connection and picks
 * one of three probes: a local offline switch, a local CRC list, or a remote list. Each successful
 * probe stores a server address in NetworkConfig, sets optionP and calls the listener's onReady.
 * loadAsync later loads ranks from whatever address was stored. The AppConfig flags and
 * NetworkConfig address are static state written from several threads.
 */
package app.scale.net;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.info.TrackInfo;
import app.midi.checker.BluetoothChecker;
import app.scale.device.DeviceService;
import app.scale.ui.CalendarAdapter;
import gogo.gogomusic.common.SmartEncrypt;
import gogo.gogomusic.playback.AppConfig;
import gogo.gogomusic.ss.stats.rank.PracticeSummary;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Vector;

public class RingController {

	private static final String[] RING_NAMES={"ring","ring1","ring2","ring3","ring4","ring5","ring6","ring7","ring8","ring9","ring10",
			"\"ring\"","\"ring1\"","\"ring2\"","\"ring3\"","\"ring4\"","\"ring5\"","\"ring6\"","\"ring7\"","\"ring8\"","\"ring9\"","\"ring10\""
	};
	
	/**
	 * The activity is not used; only a daily rank fetch keyed by the serial number starts.
	 */
	public static void init(Activity main){
		PracticeSummary.fetchDailyRank(SmartEncrypt.getSerialNumber());
	}
	
	public static void loadAsync(final ResultListener listener){
		new Thread(){
			public void run(){
				// Read when the thread runs, so it picks up any address a probe stored before that
				// point.
				String address= NetworkConfig.getServerAddress();
				RankService.instance().loadRanks(address,listener);
			}
		}.start();
	}
	

	
	
	public static void checkAndSync(final DeviceListener listener,final Object connection,final CalendarAdapter cache){
		
		// Cleared first so that only a later success marks the connection usable; the scan and the
		// name probe run at the same time, so either or both may set it and call onReady.
		AppConfig.optionP = false;
		RingController.scanBondedDevices(listener);
		
		new Thread(){
			public void run(){
			
				String name = DeviceService.readName(connection);
				if(name!=null)name = name.trim();
				boolean consumer = false;
				if(name!=null){
					// Matching is exact after trimming, and quoted forms count too: "\"ring3\""
					// takes the offline path, while "ring11" does not.
					for(String s:RING_NAMES){
						if(name.equals(s)){
							consumer=true;
							break;
						}
					}
				}
				// isCrc is set here and never reset, so after one such name a later call takes the
				// CRC path whenever the name is not in the ring list.
				if(name!=null&&(name.equals("ringcrc")||name.equals("\"ringcrc\"")))AppConfig.isCrc=true;
				try{
				if(consumer){
					RingController.connectOffline(listener);
				}else{
					if(AppConfig.isCrc){
						RingController.syncLocalCrc(listener);
					}else{				

						RingController.syncRemoteRings(listener);
					}
				}
				}catch(IOException e){
					// A failed probe is only printed; onReady is not called and optionP stays
					// false unless the scan set it.
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	

	/**
	 * Each bonded device whose name matches and whose connect2 succeeds sets both flags and calls
	 * onReady, so several matching devices give several calls; a null listener is allowed only
	 * here.
	 */
	public static void scanBondedDevices(final DeviceListener listener) {
		new Thread(){
			public void run(){				
				 BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();				 
				 Iterator<BluetoothDevice> it = mAdapter.getBondedDevices().iterator();
				 for(int i=0;i<mAdapter.getBondedDevices().size();i++){
					 BluetoothDevice device = it.next();
					 if(device.getName()!=null&&(device.getName().equals("HC-06")||device.getName().equals("JDY-30")||
							 device.getName().equals("SSHW2")||device.getName().startsWith("JDY-31")||
							 device.getName().equals("SSHW3"))){
						 if(BluetoothChecker.connect2(device)){
							 AppConfig.optionP = true;
							 AppConfig.optionQ = true;
							 if(listener!=null)listener.onReady();
						 }
					 }
				 }
			}
		}.start();
	}
	
	/**
	 * The response is an int count followed, when the count is positive, by a length-prefixed UTF
	 * string used as the server address; a zero or negative count changes nothing.
	 */
	private static void syncLocalCrc(DeviceListener listener) throws IOException{
		String sn = listener.getName();
		URL url = new URL("http://192.168.1.83:8383/LocalCRCListSLMService?sn="+sn);
		URLConnection conn = url.openConnection();
		DataInputStream dis = new DataInputStream(conn.getInputStream());
		try{
		int count = dis.readInt();
		if(count>0){
			String locationPath = dis.readUTF();
			NetworkConfig.setServerAddress(locationPath);
			AppConfig.optionP = true;
			listener.onReady();
		}
		}finally{
			dis.close();
		}
	}
	private static void connectOffline(DeviceListener listener) throws IOException {
		URL url = new URL("http://192.168.43.1:8383/LocalSwitchToOfflineService");
		URLConnection conn = url.openConnection();
		InputStream is = conn.getInputStream();
		try{
		int o,k;
		// Either read returns -1 at end of stream, which fails the comparison, so a short reply
		// leaves the state unchanged.
		o = is.read();
		k = is.read();
		if(o==111&&k==107){
			NetworkConfig.setServerAddress("192.168.43.1");
			AppConfig.optionP = true;
			listener.onReady();
		}
		}finally{
			is.close();
		}
	}
	private static void syncRemoteRings(DeviceListener listener) throws IOException{
		
		Vector trackVector = new Vector();
		URL url = new URL("https://www.scaleserver.example:8443/ring/rc");
		URLConnection connection = url.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		
		DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
		DataInputStream inputStream = null;
		try{
		// writeUTF sends a two-byte length before the text; the response is read only after this
		// body is written.
		dos.writeUTF("LS_LM");
		inputStream = new DataInputStream(connection.getInputStream());
		int count = inputStream.readInt();
		for(int i=0;i<count;i++){
				TrackInfo info = new TrackInfo();
				// The leading int of each record is read only to move the stream past it.
				int global = inputStream.readInt();
				info.title = inputStream.readUTF();
				info.size = inputStream.readInt();
				info.path = inputStream.readUTF();
				
				trackVector.addElement(info);
		}	
		if(trackVector.size()!=0){
			for(int i=0;i<trackVector.size();i++){
				TrackInfo info = (TrackInfo) trackVector.elementAt(i);
				// The first record with size 1 wins: for sizes 0, 1, 1 the second record's path
				// becomes the address and the third is ignored.
				if(info.size==1){
					NetworkConfig.setServerAddress(info.path);
					AppConfig.optionP = true;
					listener.onReady();
					return;
				}
			}
		}else{
			// Only an empty list clears the flag; a non-empty list with no size-1 record leaves it
			// as it was.
			AppConfig.optionP = false;
		}
		}finally{
			if(inputStream!=null)inputStream.close();
			dos.close();
		}
	}
	
}
