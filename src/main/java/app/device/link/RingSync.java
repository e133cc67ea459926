/*
 * Finds and connects a ring device by several routes. syncRingState clears ringOnline and starts a
 * scan of bonded Bluetooth devices. On a second thread it reads a name from the given source and
 * uses it to choose among a local offline switch check, a local CRC list query and a remote list
 * query. Each route that succeeds sets AppConfig.ringOnline and calls the callback's onConnected.
 * The HTTP routes also save the host they found through DeviceConnector for later requests such as
 * requestRingInfo.
 */
package app.device.link;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.checker.MidiEngine;
import app.data.DeviceInfo;
import app.device.state.StateListener;
import app.device.sync.SyncClient;
import gogo.gogomusic.common.SmartEncrypt;
import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.ss.online.ranking.Session;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Vector;

public class RingSync {

	  /**
	   * Names accepted as a ring, each in a plain and a double-quoted form; matching is exact
	   * after trimming.
	   */
	  private static final String ringNames[] = {
		  "ring",
		  "ring1",
		  "ring2",
		  "ring3",
		  "ring4",
		  "ring5",
		  "ring6",
		  "ring7",
		  "ring8",
		  "ring9",
		  "ring10",
		  "\"ring\"",
		  "\"ring1\"",
		  "\"ring2\"",
		  "\"ring3\"",
		  "\"ring4\"",
		  "\"ring5\"",
		  "\"ring6\"",
		  "\"ring7\"",
		  "\"ring8\"",
		  "\"ring9\"",
		  "\"ring10\""	};
	  
	  public static void initSecurity(Activity activity) {
		  Session.setKey(SmartEncrypt.e());
	  }
	  
	/**
	 * Runs the score request on a new thread with whatever local host is stored at that moment.
	 */
	public static void requestRingInfo(final ScoreCallback callback) {
		new Thread() {
			@Override
			public void run() {
				String host = DeviceConnector.loadLocalHost();
				ScoreClient scoreClient = ScoreClient.getInstance();
				scoreClient.request(host, callback);
			}
		}.start();

	}
	
	/**
	 * 同步戒指的状态。
	 */
	public static void syncRingState(
			final BluetoothCallback callback,
			final Object source,
			final StateListener listener ) {

		AppConfig.ringOnline = false;
		// The Bluetooth scan runs on its own thread, in parallel with the name check below, and
		// either one may report a connection.
		scanBondedDevices(callback);

		new Thread() {
			@Override
			public void run() {
				String deviceName = SyncClient.readValue(source);
				if (deviceName != null) deviceName = deviceName.trim();
				boolean flagSSDevice = false;
				if (deviceName != null) {
					for (String name : ringNames) {
						if (deviceName.equals(name)) {
							flagSSDevice = true;
							break;
						}
					}
				}
				// oemCrc is set here but never cleared in this class, so after a crc name has been
				// seen, later syncs with unmatched names still take the CRC route.
				if (deviceName != null && (deviceName.equals("ringcrc") || deviceName.equals("\"ringcrc\""))) {
					AppConfig.oemCrc = true;
				}
				try {
					if (flagSSDevice) {
						checkLocalSwitch(callback);
					} else {
						if (AppConfig.oemCrc) {  
							queryLocalCrcList(callback);
						} else {
							queryRemoteRingList(callback);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	public static void scanBondedDevices(final BluetoothCallback callback) {
		new Thread() {
			@Override
			public void run() {
				// Every bonded device whose name is in a fixed set and which MidiEngine accepts
				// marks the ring online; onConnected is called once per such device, so it can
				// fire more than once.
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				Iterator<BluetoothDevice> it = adapter.getBondedDevices().iterator();
				for (int i = 0; i < adapter.getBondedDevices().size(); i ++) {
					BluetoothDevice device = it.next();
					if (device.getName() != null && (device.getName().equals("HC-06") || device.getName().equals("JDY-30")
							|| device.getName().equals("SSHW2") || device.getName().startsWith("JDY-31")
							|| device.getName().equals("SSHW3"))) {
						if (MidiEngine.isSupported(device )) {
							AppConfig.ringOnline = true;
							AppConfig.bluetoothRing = true;
							if (callback != null) {
								callback.onConnected();
							}
						}
					}
				}
			}
		}.start();
	}

	private static void queryLocalCrcList(BluetoothCallback callback) throws IOException {
		String sn = callback.getUserName();
		// The user name is sent as the serial, and a fallback host is used when none is stored.
		String query = "http://" + DeviceConnector.localHostOr("192.168.1.83") + ":8383/LocalCRCListSLMService?sn=" + sn;
		URL url = new URL(query);
		URLConnection con = url.openConnection();
		DataInputStream dis = new DataInputStream(con.getInputStream());
		try {
			// The reply is an int count followed, when positive, by one UTF host string, which
			// becomes the stored host.
			int total = dis.readInt();
			if (total > 0) {
				String serverURL = dis.readUTF();
				DeviceConnector.saveLocalHost(serverURL);
				AppConfig.ringOnline = true;
				callback.onConnected();
			}
		} finally {
			dis.close();
		}
	}

	private static void checkLocalSwitch(BluetoothCallback callback) throws IOException {
		String host = DeviceConnector.localHostOr("192.168.43.1");
		URL url = new URL("http://" + host + ":8383/LocalSwitchToOfflineService");
		URLConnection con = url.openConnection();
		InputStream is = con.getInputStream();
		try {
			int c0 = is.read();
			int c1 = is.read();
			// The switch succeeds only when the first two bytes of the reply are the characters o
			// and k, and the host that answered is then saved.
			if (c0 == 'o' && c1 == 'k') {
				DeviceConnector.saveLocalHost(host);
				AppConfig.ringOnline = true;
				callback.onConnected();
			}
		} finally {
			is.close();
		}
	}

	private static void queryRemoteRingList(BluetoothCallback callback) throws IOException {
		Vector rings = new Vector();
		URL url = new URL("https://www.ring-service.example:8443/ring/rc");
		URLConnection con = url.openConnection();
		con.setDoOutput(true);
		con.setDoInput(true);
		// The request body is a single UTF token, and the output stream is closed before the reply
		// is read.
		DataOutputStream dos = new DataOutputStream(con.getOutputStream());
		try {
			dos.writeUTF("LS_LM");
		} finally {
			dos.close();
		}
		int i;
		DataInputStream dis = new DataInputStream(con.getInputStream());
		try {
			// Each record is an ignored int, a UTF name, an int flag and a UTF host; a flag of 1
			// marks a ring as online.
			int total = dis.readInt();
			for (i = 0; i < total; i++) {
				DeviceInfo device = new DeviceInfo();
				dis.readInt();
				device.deviceName = dis.readUTF();
				device.flag = dis.readInt();
				device.host = dis.readUTF();
				rings.addElement(device);
			}
		} finally {
			dis.close();
		}
		if (rings.size() == 0) {
			AppConfig.ringOnline = false;
		} else {
			Vector<app.device.link.model.DeviceInfo> online = new Vector<app.device.link.model.DeviceInfo>();
			for (i = 0; i < rings.size(); i++) {
				DeviceInfo device = (DeviceInfo) rings.elementAt(i);
				if (device.flag == 1) {
					app.device.link.model.DeviceInfo item = new app.device.link.model.DeviceInfo();
					item.value = device.host;
					item.text = device.deviceName;
					online.addElement(item);
				}
			}
			// several rings online: the shell lists them and opens the one chosen (goto<host>.cmd)
			if (online.size() > 1 && DeviceConnector.listDevices(online)) return;
			// Otherwise the first online ring in reply order is connected; if none has flag 1,
			// neither ringOnline nor the callback is touched here.
			for (i = 0; i < rings.size(); i++) {
				DeviceInfo device = (DeviceInfo) rings.elementAt(i);
				if (device.flag == 1) {
					DeviceConnector.saveLocalHost(device.host);
					AppConfig.ringOnline = true;
					callback.onConnected();
					break;
				}
			}
		}
	}

}
