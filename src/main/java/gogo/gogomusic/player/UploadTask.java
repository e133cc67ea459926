/*
 * Uploads one summary of a played sequence over HTTPS: the device serial, five counts given by the
 * caller, a computed score, a folder suffix and name taken from the source, and the sequence's
 * segment bytes. The score and bytes are captured in the constructor, so later changes to the
 * sequence are not sent. A static flag shared by all instances skips an upload while another runs,
 * and run cancels the task after one attempt.
 */
package gogo.gogomusic.player;

import gogo.gogomusic.common.SmartEncrypt;
import gogo.gogomusic.playback.NoteLine;
import gogo.gogomusic.playback.PlaybackController;
import gogo.gogomusic.playback.ScoreLine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TimerTask;
import java.util.Vector;

public class UploadTask extends TimerTask{

	/**
	 * Shared across instances, and reset after each attempt whether it succeeded or not.
	 */
	private static boolean uploading = false;
	private int score = 0;
	private String source;
	private byte[] data = null;
	private int trackCount, noteCount, bars, ticks, pitch;
	
	public UploadTask(PlaybackController sequence, int tc, int nc, int b, int t, int p, String src){
		trackCount = tc;
		noteCount = nc;
		bars = b;
		ticks = t;
		pitch = p;
		source = src;
		score = computeScore(sequence);
		
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(outStream);
		sequence.writeSegments(dos);
		data = outStream.toByteArray();
	}
	
	private void upload(int tc, int nc, int b, int t, int p, String src){
		uploading = true;
		String suffix, path;
		// "sid:123" gives suffix "sid" and name "123". "/a/b/song.mid" gives suffix "b" and name
		// "song.", as only the last three characters are dropped.
		if(src.startsWith("sid:")){
			path = src.substring(4);
			suffix = "sid";
		}else{
			String prepath = src.substring(0, src.lastIndexOf("/"));
			suffix = prepath.substring(prepath.lastIndexOf("/")+1, prepath.length());
			path = src.substring(src.lastIndexOf("/")+1, src.length()-3);
		}
		
		try {
			URL url = new URL("https://www.scoreapp.example:8443/service/android_subs");
	        HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
	        urlCon.setDoOutput(true);
	        urlCon.setDoInput(true);
	        // Only the connect timeout is set, at 2.5 s.
	        urlCon.setConnectTimeout(2500);

	        DataOutputStream out = new DataOutputStream(urlCon.getOutputStream());
	        out.writeUTF(SmartEncrypt.getSerialNumber());
	        out.writeInt(tc);
	        out.writeInt(nc);
	        out.writeInt(b);
	        out.writeInt(t);
	        out.writeInt(p);
	        out.writeInt(score);
	        out.writeUTF(suffix);
	        out.writeUTF(path);
	        // An empty body is sent as a length of 1 and one zero byte.
	        if(data == null){
	        	out.writeInt(1);
	        	out.writeByte(0);
	        }else{
	        	out.writeInt(data.length);
	        	out.write(data);
	        }
	        out.flush();
	        out.close();

	        // Reading the headers makes the request complete and the response arrive.
	        urlCon.getHeaderFields();
	        
	        urlCon.disconnect();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("upload ok");
		uploading = false;
	}

	/**
	 * Uses the position, or the length when the position is 0, divided by 60 as minutes. Each
	 * active note adds beatWidth * minutes * 4 / beatUnit, and the sum is truncated. At 120 with
	 * width 3 and unit 4 that is 3 * 2 * 4 / 4 = 6.
	 */
	public int computeScore(PlaybackController sequence){
		NoteLine existSeg = sequence.getSegment(0);
		int realTime = sequence.getPosition();
	    if(realTime == 0)
	    	realTime = sequence.getLength();
	    float lx = realTime/60.0f;		//分钟
	    
	    float scoreAll = 0.0f;
	    Vector<Integer> vec = existSeg.getActiveIndices();
	    for(int i = 0, len = vec.size(); i < len; i++){
			ScoreLine existScoreLine = existSeg.getNote(vec.elementAt(i));
	        
	        float score = existScoreLine.getBeatWidth()*lx*4.0f/existScoreLine.getBeatUnit();
	        scoreAll += score;
	    }
	    
	    return (int) scoreAll;
	}
	
	/**
	 * Runs on the caller's thread and, unlike run, does not cancel the task.
	 */
	public void triggerUpload(){
		if(uploading)	return;
		upload(trackCount, noteCount, bars, ticks, pitch, source);
	}
	
	@Override
	public void run() {
		if(uploading)	return;
		
		upload(trackCount, noteCount, bars, ticks, pitch, source);
		
		// Cancelling after one pass stops any repeating schedule.
		cancel();
	}

}
