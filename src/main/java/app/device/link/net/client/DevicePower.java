/*
 * Finds a power switch on the local Wi-Fi network by UDP broadcast and toggles it over TCP. The
 * constructor derives the subnet broadcast address and starts a listener thread on port 48899.
 * After a brief wait it starts run() on another thread, which sends the probe up to ten times. The
 * listener stores the responder's address and on state in dev and on, which hasDevice, isOn and
 * sendCommand read. powerOff builds an instance and, after a short wait, sends the opposite of the
 * reported state.
 */
package app.device.link.net.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DevicePower implements Runnable {
	private DatagramPacket dp;
	private String dev;
	private DatagramSocket socket;
	private boolean on;
	private InetAddress ia;
	
	public DevicePower(Context context) {
		try {
			String s = getLocalIp(context);
			
			// Without a local address no socket or thread is started, and the instance never finds
			// a device.
			if (s != null) {
				String bcast = s;
				int firstDotLocation = s.lastIndexOf(".");
				if (firstDotLocation > 0) {
					String user = s.substring(0, firstDotLocation);
					bcast = user + ".255";
				}
				
				socket = new DatagramSocket();
				
				ia = InetAddress.getByName(bcast);
				dp = new DatagramPacket("YZ-RECOSCAN".getBytes(), 11, ia, 48899);
				System.out.println("connect " + ia.getHostAddress());
				new Thread()
				{
					public void run()
					{
						try {
							DatagramSocket p = new DatagramSocket(48899);
							try {
							p.setReceiveBufferSize(500);
							// no answer within the broadcasts' time frees the port for the next try
							p.setSoTimeout(3000);
							byte[] msg = new byte[500];
							String tmp;
							
							// wait for a reply that carries comma separated fields
							do {
								// A comma at index 0 also counts as no fields. A timeout throws,
								// is caught below and leaves dev null.
								DatagramPacket dp2 = new DatagramPacket(msg, 500);
								p.receive(dp2);
								tmp = new String(dp2.getData(), 0, dp2.getLength());
							} while (tmp.indexOf(",") <= 0);
							
							// The first field is used as the device's host for sendCommand, and
							// the fifth is "0" when the device is off.
							String[] tmps = tmp.split(",");
							dev = tmps[0];
							if (tmps[4].equals("0")) {
								on = false;
							} else {
								on = true;
							}
							
							} finally {
								p.close();
							}
						} catch (SocketException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
				// Gives the listener time to bind its port before the first probe goes out.
				Thread.sleep(100);
				new Thread(DevicePower.this).start();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private String buildCommand(String cmd) {
		Date t = Calendar.getInstance().getTime();
		// The command carries the action and the current time in the pattern yyyyMMddHH:mm, and
		// ends with CR LF.
		return "AT+YZSWITCH=1,"+cmd+","+new SimpleDateFormat("yyyyMMddHH:mm").format(t)+"\r\n";
	}

	public static void powerOff(Context context) {
		final DevicePower ds = new DevicePower(context);
		
		new Thread() {
			public void run() {
				try
				{
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// A device that has not answered within about 400 ms of the listener starting gets
				// no command.
				if (ds.hasDevice())
				{	// light on => off
					if (ds.isOn()) {
						ds.turnOff();
					} else {	//off => on
						ds.turnOn();
					}
				}
			}
		}.start();
	}
	
	private void sendCommand(String cmd) {
		Socket s;
		try {
			s = new Socket(dev, 8899);
			try {
				OutputStream out = s.getOutputStream();
				out.write(cmd.getBytes());
				out.close();
			} finally {
				s.close();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String getLocalIp(Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        int ipAddress = dhcpInfo.ipAddress;        
        final byte[] ips = BigInteger.valueOf(ipAddress).toByteArray();
        
        // the address arrives in little-endian order
        for (int i = 0; i < ips.length / 2; i++) {
            byte temp = ips[i];
            ips[i] = ips[ips.length - i - 1];
            ips[ips.length - i - 1] = temp;
        }
        
        try {
			InetAddress ip = InetAddress.getByAddress(ips);
			return ip.getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}        
        return null;
    }
	
	public boolean isOn()
	{
		return on;
	}
	
	public void turnOff()
	{
		sendCommand(buildCommand("off"));
	}
	
	public void turnOn()
	{
		sendCommand(buildCommand("on"));
	}
	
	public boolean hasDevice() {
		return dev != null;
	}
	
	@Override
	public void run() {
		
		try {
			// ten broadcasts, 3 s, then the socket is closed
			for (int i = 0; i < 10; i++) {
				DatagramPacket dp = this.dp;
				// Stops early once the listener has set dev, which is checked 300 ms after each
				// send.
				socket.send(dp);
				Thread.sleep(300);
				if (hasDevice()) {
					break;
				}
			}
		}catch(
			IOException exp) {
			exp.printStackTrace();
		} catch (InterruptedException exp) {
			exp.printStackTrace();
		} finally {
			socket.close();
		}
	}

}
