/*
 * Sends one practice result to a score server over HTTP. The constructor snapshots the playback
 * engine: it estimates a score from the first track and serialises all tracks into memory. run
 * then performs the upload once on the Timer thread. A static flag makes a task skip its upload
 * while another upload is in progress.
 */
package gogo.gogomusic.player;

import gogo.gogomusic.common.SmartEncrypt;
import gogo.gogomusic.pitch.LineLayout;
import gogo.gogomusic.pitch.PageCache;
import gogo.gogomusic.pitch.PlaybackEngine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TimerTask;
import java.util.Vector;

public class ScoreUploadTask extends TimerTask {

	private int score = 0;
	private int scoreValue;
	private int star;
	private int right;
	private int error;
	private int coins;
	private byte[] recordingData = null;
	private String songId;
	private static boolean uploading = false;

	public ScoreUploadTask(PlaybackEngine paper,
			int scoreValue, int star, int right, int error, int coins, String songId){
		this.scoreValue = scoreValue;
		this.star = star;
		this.right = right;
		this.error = error;
		this.coins = coins;
		this.songId = songId;
		// The estimate and the serialised tracks both reflect the engine at this moment, taken on
		// the caller's thread, so later playback does not change what is sent.
		score = estimateScore(paper);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		DataOutputStream stream = new DataOutputStream(buffer);
		paper.writeTracks(stream);

		recordingData = buffer.toByteArray();
	}

	private void upload(int scoreValue, int star, int right,
			int error, int coins, String songId) {
		uploading = true;
		String songID;
		
		String songType = "sid";
		// Example: "sid:42" gives type sid and id 42. "/x/lib/song12.ab" gives type lib and id
		// song12, with the last three characters cut.
		if(songId.startsWith("sid:")) {
			songID = songId.substring(4);
			songType = "sid";
		} else {
			// the parent folder names the type, the file name without its extension the id
			String str = songId.substring(0,songId.lastIndexOf("/"));
			songType = str.substring(str.lastIndexOf("/")+1, str.length());
			songID = songId.substring(songId.lastIndexOf("/")+1, songId.length()-3);
		}

    	HttpURLConnection urlConnection;
        String serverURL = "https://www.score-upload.example:8443/scores/android_subs";    	
  	  	try {  	  	
  	  		URL url = new URL(serverURL);  	  	
  	  		urlConnection = (HttpURLConnection) url.openConnection();  	  	
  	  		urlConnection.setDoOutput(true);  	  	
  	  		urlConnection.setDoInput(true);  
  	  		urlConnection.setConnectTimeout(2500);  
  	  		// Body order is: id string, score, star, right, error, coins, estimated score, type,
  	  		// id, then the length-prefixed track bytes. Whatever reads the body must follow the
  	  		// same order.
  	  		DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
  	  		dos.writeUTF(SmartEncrypt.getEncryptedId());
  	  		dos.writeInt(scoreValue);
  	  		dos.writeInt(star);  	  		
  	  		dos.writeInt(right);
  	  		dos.writeInt(error);
  	  		dos.writeInt(coins);
  	  		dos.writeInt(score);
  	  		dos.writeUTF(songType);
  	  		dos.writeUTF(songID);
  	  		
  	  		//writing the bytes of recording tracks
  	  		if(recordingData == null) {
  	  			dos.writeInt(1);
  	  			dos.writeByte(0);
  	  		} else {
  	  			dos.writeInt(recordingData.length);
  	  			dos.write(recordingData);
  	  		}
  	  		dos.flush();
  	  		
  	        // Reading the headers makes HttpURLConnection send the request and wait for the
  	        // response. Any exception is only printed, and the flag is cleared afterwards.
  	        urlConnection.getHeaderFields();  

  	  	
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
	 * Duration is the frame rate over 60, or the length over 60 when the rate is 0. Each active
	 * item of track 0 adds duration × counter × 4 / beats, and the sum is truncated. Example: a
	 * rate of 120 gives 2.0, so an item with counter 3 and beats 8 adds 3.0.
	 */
	public int estimateScore(PlaybackEngine paper) {
		int frameRate = paper.getFrameRateValue(), noteCount;
		float duration;
		if(frameRate == 0) {
			duration = paper.getLength() / 60.0f;
		} else {
			duration = frameRate / 60.0f;
		}
		LineLayout pastestTrack = paper.getTrack(0);
		Vector<Integer> ids = pastestTrack.activeOrder();
		float staffPoint = 0;
		for(int i=0, size=ids.size(); i<size; i++) {
			int id = ids.elementAt(i);
			PageCache npad = pastestTrack.getItem(id);
			noteCount = npad.getCounter();
			float beats = duration * noteCount;
			float noteValue = npad.getBeats();
			staffPoint += beats * 4 / noteValue;
		}
		return (int)staffPoint;
	}

	@Override
	public void run() {
		// A task that finds an upload running does nothing. It was scheduled once, so it is not
		// retried.
		if(!uploading) {
			upload(scoreValue, star, right, error, coins, songId);
			cancel();
		}
	}

}
