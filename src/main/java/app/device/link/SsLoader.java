/*
 * Downloads score data and the account flags that go with it. Each loader buffers a whole payload
 * and returns a DataInputStream over those bytes, or null on failure. loadSsAndCache reads an id
 * and a block of extra bytes into SharedState. It then calls loadSsWithParams, which checks the
 * VIP flag, downloads that score and sets AppConfig.testMode through fetchFlag.
 */
package app.device.link;

import gogo.gogomusic.common.FileUtils;
import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.pitch.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class SsLoader{

	public static DataInputStream loadSs(String location){
		DataInputStream pinStream = null;
		try{
			URL url = new URL(location);
		    URLConnection connection = url.openConnection();
		    pinStream = new DataInputStream(connection.getInputStream());			
		    // The length comes from Content-Length. When the server sends none it is -1, readBytes
		    // throws and null is returned.
		    byte[] scores = readBytes(pinStream, connection.getContentLength());

		    
		    // Only the first ten bytes are printed, or fewer for a short payload.
		    byte[] ss = new byte[Math.min(10, scores.length)];
		    System.arraycopy(scores, 0, ss, 0, ss.length);
		    String s = new String(ss);
		    System.out.println("load ss flag "+s);
		    
		    pinStream.close();
		    ByteArrayInputStream iStream = new ByteArrayInputStream(scores);
		    pinStream = new DataInputStream(iStream);
		}
	    catch (MalformedURLException mlue){mlue.printStackTrace();}
	    catch (IOException ioe){ioe.printStackTrace(); FileUtils.closeQuietly(pinStream); pinStream = null;}
	    
	    return pinStream;

	}


	public static DataInputStream loadSsWithParams(String location,int id,String sn){
	
		// Set before any request, so the id stays even when the download fails.
		SharedState.size = id;
		int width = SettingDevice.getLongSide();
		int height = SettingDevice.getLongSide();
		
		// Both sides use the long side, e.g. 1920 at density 3.0 gives a=b=1920 and c=d=640.
		int scaledWidth = (int)(width/SettingDevice.getDensity());
		int scaledHeight = (int)(height/SettingDevice.getDensity());

		DataInputStream pinStream = null;
		try{			
			// If the VIP request fails, its IOException skips the download and null is returned.
			checkVip(sn);
			location+="?a="+width+"&b="+height+"&c="+scaledWidth+"&d="+scaledHeight
					+"&e="+id+"&f="+sn;
			
			URL url = new URL(location);
		    URLConnection connection = url.openConnection();
		    connection.setDoInput(true);
		    pinStream = new DataInputStream(connection.getInputStream());			
		    // the payload is prefixed with its length
		    byte[] scores = readBytes(pinStream, pinStream.readInt()); 
		    
		    byte[] ss = new byte[Math.min(10, scores.length)];
		    System.arraycopy(scores, 0, ss, 0, ss.length);
		    String s = new String(ss);
		    pinStream.close();
		    System.out.println("load ss flag "+s);
		    pinStream.close();
		    ByteArrayInputStream iStream = new ByteArrayInputStream(scores);
		    pinStream = new DataInputStream(iStream);
		    // Reached only after a full payload, so a failed download leaves testMode unchanged.
		    fetchFlag(id);
		}
	    catch (MalformedURLException mlue){mlue.printStackTrace();}
	    catch (IOException ioe){ioe.printStackTrace(); FileUtils.closeQuietly(pinStream); pinStream = null;}
	    
	    return pinStream;
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192, e.g. 20000 takes at least three reads.
	 * A length of 0 gives an empty array, and an early end of stream throws EOFException.
	 */
	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		if(length<0)throw new IOException("invalid length "+length);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buf = new byte[8192];
		int remaining = length;
		while(remaining>0){
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if(n<0)throw new EOFException();
			bos.write(buf, 0, n);
			remaining-=n;
		}
		return bos.toByteArray();
	}

	private static void fetchFlag(int id) {
		InputStream is = openStream("https://light1.scaleserver.example/smartscale/IOSScaleFingerTypeServlet?sid="+id);
		if(is!=null){
			try{
				int byte0 = is.read();
				is.close();
				// Test mode is on only when the first byte is the character '1'. Any other byte,
				// an empty reply or a failed request turns it off.
				if(byte0 == '1'){
					AppConfig.testMode = true;
					return;
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		AppConfig.testMode = false;		
	}

	public static void loadSsAndCache(String location,String sn){
		
		DataInputStream m_loadStream = null;
		try{
			checkVip(sn);
			URL url = new URL(location);
		    URLConnection connection = url.openConnection();
		    connection.setDoInput(true);
		    m_loadStream = new DataInputStream(connection.getInputStream());			
		 

		    // A positive id is followed by a length and that many bytes. Zero or a negative id
		    // ends the exchange with nothing stored.
		    int responseId = m_loadStream.readInt();
		    int nothingSize=0;
		    if(responseId > 0){
		    	nothingSize = m_loadStream.readInt();
		    	if(nothingSize>0){
		    		byte[] hpdFiles = readBytes(m_loadStream, nothingSize);
		    		SharedState.bytes = hpdFiles;
		    	}
		    }
			               
		    m_loadStream.close();

		    if(responseId>0){    	
		    	SharedState.size = responseId;
		    	// Replaces SharedState.stream even when the download fails, in which case it
		    	// becomes null.
		    	SharedState.stream = loadSsWithParams("https://www.scaleserver.example:8443/smartscale/appdownss",SharedState.size,sn);
		    }
		}
		catch(Exception e){
			e.printStackTrace();
			FileUtils.closeQuietly(m_loadStream);
		}

	}
	
	
	public static boolean vip;
	public static void checkVip(String iosDebug) throws IOException {
		// Cleared first so a failed request leaves it false. It turns true only when the first
		// byte is the value 1, not the character '1'.
		vip = false;
		URL url = new URL("https://www.scaleserver.example:8443/smartscale/AndroidVIPServlet?sn="+iosDebug);
		URLConnection conn = url.openConnection();
		InputStream is = conn.getInputStream();
		vip = is.read()==1;
		System.out.println("android vip "+vip);
	}
	
	
	/**
	 * Returns null on any failure instead of throwing.
	 */
	public static InputStream openStream(String location){
		InputStream is = null;
		try{
			URL url = new URL(location);
		    URLConnection connection = url.openConnection();
		    if(connection==null)return null;
			is = connection.getInputStream();
			return is;
		}
	    catch (MalformedURLException mlue){mlue.printStackTrace();}
	    catch (IOException ioe){ioe.printStackTrace();}
	    catch (Exception e){e.printStackTrace();}
	    return null;
	}
}
