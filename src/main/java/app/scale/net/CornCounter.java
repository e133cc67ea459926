/*
 * Adds the given amount to a running int total kept as four big-endian bytes in corn.dat under the
 * data directory, creating the file when absent. Nothing happens when the data directory itself
 * does not exist.
 */
package app.scale.net;

import gogo.gogomusic.common.AppConfig;
import gogo.gogomusic.common.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class CornCounter {

	public static void saveCount(int pin){
		File folder = new File(AppConfig.getDataDir());
		if(folder.exists()){
			File corn = new File(folder,"corn.dat");
			if(corn.exists()){
				byte[] b = FileUtils.readBytes(corn);
				if(b!=null){
					try {
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
						// With stored 5, saveCount(3) writes 8; the sum wraps like any Java int on
						// overflow.
						pin+=dis.readInt();
						dis.close();
					} catch (IOException e) {
						// A file shorter than four bytes throws here, so only the new amount is
						// written and the old contents are lost.
						e.printStackTrace();
					}
				}
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			try {
				dos.writeInt(pin);
				dos.close();
				FileUtils.writeBytes(corn, bos.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
}
