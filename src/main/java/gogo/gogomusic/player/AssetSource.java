/*
 * Records microphone audio at 8000 Hz mono into .pcm files and plays such files back, keeping a
 * metadata file beside each one at the same path with "i" appended. A .pcm file is a run of
 * chunks, each an int byte count followed by that many bytes, closed by -1. It can be filled in
 * two ways: analyze names the file and writeBuffers appends chunks the caller supplies, or
 * saveRecord names it and starts a PcmRecorder thread that captures until release. replay starts a
 * PcmPlayer thread. filePath is shared by all of these, and each thread reads it when it runs.
 */
package gogo.gogomusic.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppConfig;
import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.filebrowser.RecordInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class AssetSource{
	/**
	 * The constructor sets twice the minimum record buffer. PcmRecorder overwrites it with half
	 * the minimum, and PcmPlayer reads chunks into four times whatever value it holds when
	 * playback starts.
	 */
	private int bufferSize;

	private PcmRecorder recorder;
	private PcmPlayer pcmPlayer;
	
	/**
	 * Receives songPath and auto-save tips, and its player field is passed to RecordInfo.save by
	 * writeBuffers.
	 */
	private PlayManager service;
	private boolean recording;
	private String recordDir;
	/**
	 * Set by load, analyze, saveRecord and replay. PcmRecorder reads it again at the end to name
	 * the metadata file, so it should not change while a recording runs.
	 */
	private String filePath;
	/**
	 * Set by analyze; writeBuffers subtracts it from the save time to get the duration.
	 */
	private long startTime;
	private String sourceName;
	private String author;
	private Context context;
	
	/**
	 * The version read from metadata by load, or the value from setLength; written into each new
	 * metadata file and returned by getSpeed.
	 */
	private int quality;
	private int sampleRate = 8000;
	/**
	 * Passed as the sample encoding argument to AudioRecord and AudioTrack, so both use 16-bit
	 * samples.
	 */
	private int channelConfig = AudioFormat.ENCODING_PCM_16BIT;

	public AssetSource(PlayManager playback, Activity activity){
		quality = 0;
		recording = false;
		startTime = 0;
		bufferSize = 2048;
		// The 2048 above is replaced at once by twice the platform minimum for 8000 Hz, mono,
		// 16-bit input.
		bufferSize = AudioRecord.getMinBufferSize(sampleRate, 
			AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT)<<1;

		service = playback;
		context = activity;
	}
	
	/**
	 * Takes the .pcm path directly or from the score's index-file title, then reads metadata from
	 * that path plus "i", so a.pcm gives a.pcmi. It returns null when there is no path or ".pcm"
	 * appears nowhere in it; lastIndexOf tests presence, not the suffix.
	 */
	public RecordInfo load(String scoreFile, String recordFile){
		if(recordFile == null){
			if(scoreFile == null)
				return null;
			ScoreIndexFile indexFile = new ScoreIndexFile(scoreFile, context);
			filePath = indexFile.getTitle();
			if(filePath == null || filePath.lastIndexOf(".pcm")==-1)
				return null;
		}else{
			filePath = recordFile;
			if(recordFile.lastIndexOf(".pcm")==-1)
				return null;
		}
		RecordInfo rinfo = RecordInfo.load(filePath + "i", null);
		sourceName = rinfo.getTitle();
		rinfo.getName();
		quality = rinfo.getVersion();
		author = rinfo.getPath();
		return rinfo;
	}
	
	/**
	 * Returns the value load read from the metadata path field.
	 */
	public String getTitle() {
		return author;
	}

	public int getSpeed(){
		return quality;
	}
	
	/**
	 * Acts only after analyze has set recording. Each chunk is appended minus its first
	 * minSize bytes, so a 1024-byte chunk with minSize 44 writes count 980 and then 980 bytes.
	 */
	public void writeBuffers(Vector<byte[]> chunks, int minSize, boolean saveNow){	
		if(!recording || chunks == null)
			return;
		
		int len = chunks.size();
		File pcmFile = new File(filePath);
		DataOutputStream dos = null;
		boolean written = false;
		try {
			// Append mode lets successive calls extend the same file that analyze named.
			dos = new DataOutputStream(
					new FileOutputStream(pcmFile, true));    //add to end
			for(int i = 0; i < len; i++){
				// The count excludes the skipped prefix, so the reader gets exactly the bytes that
				// follow.
				dos.writeInt(chunks.get(i).length-minSize);
				dos.write(chunks.get(i), minSize, chunks.get(i).length-minSize);
			}
			if(saveNow){
				// PcmPlayer stops at any count of zero or less, so this marks the end of the
				// recording.
				dos.writeInt(-1);
			}
			written = true;
		} catch (Exception e) { 
			e.printStackTrace();
		} 
		
		// The stream is closed whether or not the writes succeeded.
		try {
			if(dos != null)
				dos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Finishing needs both the end marker and a clean write. recording is cleared only when
		// metadata is saved; a deleted file leaves it set.
		if(saveNow && written){
			if(PaintCanvas.getIsPrepareOver()){
				RecordInfo rInfo = new RecordInfo();
				long now = System.currentTimeMillis();
				// Whole seconds since analyze: 125000 ms gives 125, shown as 2 min 5 s.
				int duration = (int) (now - startTime)/1000;
				rInfo.setBasics(sourceName, "(总时长"+duration/60+"分"+duration%60+"秒)", SettingDevice.getCurrentDate()
					+" "+SettingDevice.getCurrentTime(), quality);
				RecordInfo.save(rInfo, filePath + "i", service.player, -2);
				
				service.showTip(R.string.string_play_auto_save_recordfile);
				
				recording = false;
			}else if(pcmFile.exists())
				pcmFile.delete();
		}
	}
	
	/**
	 * Needs more than 40000 of available storage, as SettingDevice reports it; otherwise it
	 * returns false and creates nothing. On success it names and registers the file, sets
	 * recording and startTime, and passes the path to the service.
	 */
	public boolean analyze(){		
		if(SettingDevice.getAvailableStorage() > 40000){
			buildRecordDir();
			filePath = recordDir + "/" + SettingDevice.getCurrentDate();
			File file = new File(recordDir);
			// mkdir makes only the last directory, so the record folder is created before its date
			// subfolder.
			if(!file.exists())
				file.mkdir();
			file = new File(filePath);
			if(!file.exists())
				file.mkdir();

			// The final path is recordDir/date/stem_time.pcm. Saving it as the title of the
			// score's index file lets load and replay find the latest recording from
			// the score name.
			filePath = recordDir + "/" + SettingDevice.getCurrentDate() + "/" + ScoreIndexFile.fileStem(sourceName) 
				+ "_" + SettingDevice.getCurrentTime() + ".pcm";
			ScoreIndexFile indexFile = new ScoreIndexFile(sourceName, context);
			indexFile.setTitle(filePath);
			indexFile.save();
			
			recording = true;
			startTime = System.currentTimeMillis();
			// The service gets the same path, which it can use to find the new recording.
			service.songPath = filePath;
			
			return true;
		}else{
			recording = false;
			return false;
		}
	}
	
	/**
	 * Builds the same path as analyze but records on its own thread. recording stays unset,
	 * so writeBuffers ignores calls meanwhile.
	 */
	public void saveRecord(String name){
		buildRecordDir();
		sourceName = name;
		filePath = recordDir + "/" + SettingDevice.getCurrentDate();
		File file = new File(recordDir);
		if(!file.exists())
			file.mkdir();
		file = new File(filePath);
		if(!file.exists())
			file.mkdir();

		filePath = recordDir + "/" + SettingDevice.getCurrentDate() + "/" + ScoreIndexFile.fileStem(sourceName) 
				+ "_" + SettingDevice.getCurrentTime() + ".pcm";
		ScoreIndexFile indexFile = new ScoreIndexFile(sourceName, context);
		indexFile.setTitle(filePath);
		indexFile.save();

		// The thread reads filePath when it starts, so the path built above is the one recorded.
		recorder = new PcmRecorder();
		Thread recordThread = new Thread(recorder);
		recordThread.setPriority(Thread.NORM_PRIORITY);
		recordThread.start();
	}
	
	/**
	 * Only signals the thread. It then writes its buffered chunks and the end marker and saves
	 * metadata on its own; this method does not wait for it.
	 */
	public void release(){
		if(recorder != null){
			recorder.stop();
			recorder = null;
		}
	}

	/**
	 * A record file takes precedence over a score; with only a score, the path is the index title
	 * that analyze or saveRecord stored there.
	 */
	public void replay(String scoreFile, String recordFile){
		filePath = null;
		if(recordFile != null){
			filePath = recordFile;
		}else if(scoreFile != null){
			ScoreIndexFile indexFile = new ScoreIndexFile(scoreFile, context);
			filePath = indexFile.getTitle();
		}else	return;
		
		if(filePath == null)
			return ;
		
		pcmPlayer = new PcmPlayer();
		Thread playThread = new Thread(pcmPlayer);
		playThread.setPriority(Thread.NORM_PRIORITY);
		playThread.start();
	}
	
	/**
	 * Only signals; the thread finishes its current chunk before it exits.
	 */
	public void stop(){
		if(pcmPlayer != null){
			pcmPlayer.stop();
			pcmPlayer = null;
		}
	}
	
	/**
	 * The folder is base directory/history/ followed by the user id and "record".
	 */
	private void buildRecordDir(){			
		recordDir = AppConfig.getBaseDir() + "/history/"
			+ AppConfig.getInstance(context).getUserId() + "record";	
	}

	/**
	 * analyze and saveRecord name the file and the index entry from this value.
	 */
	public void setSongPath(String name) {
		sourceName = name;
	}

	public void setLength(int qt) {
		quality = qt;
	}
	
	private class PcmRecorder implements Runnable {
		/**
		 * durationSec is whole seconds from capture start to the end of the flush.
		 */
		private long startMillis, durationSec;
		/**
		 * Volatile so a stop call from another thread is seen by the capture loop.
		 */
		private volatile boolean running;

		public PcmRecorder() {
			running = true;
			startMillis = 0;
		}

		public void stop() {
			running = false;
		}

		public void run() {
			int counter;
			Vector<byte[]> chunks = new Vector<byte[]>(200);
			int sizes[] = new int[200];

			File pcmFile = new File(filePath);
			try {
				pcmFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// With a minimum of 640 bytes, reads are 320 bytes and the AudioRecord buffer is 1280.
			int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, 
					AudioFormat.CHANNEL_IN_MONO,
					channelConfig);
			bufferSize = minBufferSize>>1;
			AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 
					sampleRate,
					AudioFormat.CHANNEL_IN_MONO,
					channelConfig,
					minBufferSize<<1);
			byte[] buffer = new byte[bufferSize];

			try {Thread.sleep(80);}catch(InterruptedException e) {e.printStackTrace();}
			audioRecord.startRecording();
			startMillis = System.currentTimeMillis();
			
			DataOutputStream dos = null;
			try {
				dos = new DataOutputStream(new FileOutputStream(pcmFile, true));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			//每攒满200块写一次文件，停止后写出剩余部分
			outter:
			while(true){
				counter = 0;
				while(running){
					int audioReaded = audioRecord.read(buffer, 0, bufferSize);
					if(audioReaded > 0){
						byte[] newBuffer = new byte[audioReaded];
						System.arraycopy(buffer, 0, newBuffer, 0, audioReaded);
						chunks.add(newBuffer);
						sizes[counter] = audioReaded;
						counter++;
					}
					if(chunks.size() >= 200)
						break;
				}
				
				if(counter>0){
					for(int i = 0; i < counter; i++)
						try{
							dos.writeInt(sizes[i]);	//write byte count
							dos.write(chunks.elementAt(i), 0, sizes[i]);
						}catch(Exception e){
							e.printStackTrace();
							// A failed write drops the rest of this batch, but the list is still
							// cleared below.
							break;
						}
					chunks.clear();
				}else if(!running)
					break;
			}
			try{
				// End marker, written even when the loop stopped early.
				dos.writeInt(-1);
			}catch(IOException e){
				e.printStackTrace();
			}
			
			try{
				dos.close();
			}catch(Exception e){
			}
			
			durationSec = (System.currentTimeMillis() - startMillis)/1000;
			audioRecord.stop();
			audioRecord.release();
			
			// Same rule as writeBuffers: the file is kept and described only if the canvas finished
			// preparing, else deleted.
			if(PaintCanvas.getIsPrepareOver()){
				RecordInfo rInfo = new RecordInfo();
				rInfo.setBasics(sourceName, "(总时长"+durationSec/60+"分"+durationSec%60+"秒)", 
					SettingDevice.getCurrentDate()+" "+SettingDevice.getCurrentTime(), quality);
				// Unlike writeBuffers, no player is passed when saving.
				RecordInfo.save(rInfo, filePath + "i", null, -2);
				service.showTip(R.string.string_play_auto_save_recordfile);
			}else if(pcmFile.exists())
				pcmFile.delete();
		}
	}

		/**
		 * Plays a .pcm file chunk by chunk through a streaming AudioTrack until it meets a count
		 * of zero or less, is stopped, or hits an exception. A file without the end marker ends in
		 * EOFException from readInt, which the catch handles by closing both resources.
		 */
		private class PcmPlayer implements Runnable {
		private volatile boolean running;
	
		public PcmPlayer() {
			running = true;
		}
	
		public void stop() {
			running = false;
		}
	
		public void run() {
			File pcmFile = new File(filePath);
			if(!pcmFile.exists()) return ;

			int playBufSize = AudioTrack.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_OUT_MONO,
					channelConfig);
			// A chunk longer than this buffer makes read throw, which also ends in the catch.
			byte[] buffer = new byte[bufferSize<<2];
			
			DataInputStream dis = null;
			AudioTrack audioPlayer = null;
			try{
				dis = new DataInputStream(new FileInputStream(pcmFile));
				audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
						AudioFormat.CHANNEL_OUT_MONO,
						channelConfig,
						playBufSize, AudioTrack.MODE_STREAM);
				audioPlayer.play();
				
				int r;
				while(running){
					if((r = dis.readInt()) <= 0)
						break;
					dis.read(buffer, 0, r);
					audioPlayer.write(buffer, 0, r);
				}
				dis.close();
				audioPlayer.stop();
				audioPlayer.release();
			}catch(Exception e){
				e.printStackTrace();
				try{
					if(dis != null)
						dis.close();
				}catch(IOException ioe){
				}
				if(audioPlayer != null)
					audioPlayer.release();
				return;
			}
		}
	}

}
