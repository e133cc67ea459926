/*
 * Runs the commands that the web shell's pages send as URLs ending in ".cmd", acting through the
 * DeviceConnector it was built with.
 */
package app.device.link.net.client;

import app.device.link.DeviceConnector;
import app.device.link.DeviceNet;
import gogo.gogomusic.common.AppConfig;
import gogo.gogomusic.common.FileUtils;

import java.io.File;

public class CommandHandler {
	private DeviceConnector host;
	
	public CommandHandler(DeviceConnector host) {
		this.host = host;
	}
	
	public void start() {
		host.showPage("ui/index.html");
	}
	
	public void reconnect() {
		host.showPage("search_device.html");
		// Set before the search starts, since the search thread reads it first.
		DeviceNet.searching = true;
		DeviceNet.connectWifi(host);
	}
	
	private void ignoreBytes(byte[] data) {
	}
	
	public void handle(String url) {
		int idx = url.lastIndexOf("/");
		int edx = url.indexOf(".cmd");
		
		if ((idx >= 0) && (edx > 0)) {
			// The command is the text between the last slash and ".cmd". For example,
			// ".../gotodev2.cmd" gives "gotodev2", and "dev2" is then saved and opened as the
			// device host.
			String c0 = url.substring(idx + 1, edx);
			
			if (c0.equals("notouch")) {
				String path = AppConfig.getDataDir();
				
				File notouch = new File(path);
				if (notouch.exists() == false) {
					return;
				}
				
				ignoreBytes(FileUtils.readBytes(new File(notouch, "notouch.wav")));
			} else if (c0.equals("reconnect")) {
				reconnect();
			} else if (c0.startsWith("goto")) {
				c0 = c0.substring(4);
				host.onEvent(1001, c0);
			}
		}
	}
}
