/*
 * Holds one track's list row and fills in its play status from a score index file.
 */
package gogo.gogomusic.filebrowser;

import android.app.Activity;

import gogo.gogomusic.player.ScoreIndexFile;

/**
 * 播放分段加载。当加载分段匹配的时候，为视图及播放信息刷新状态
 *
 */
public class TrackItem {
	String title;
	String artist;
	String album;
	
	int position = 0;
	int progress = -1;
	boolean started = false;
	int bitrate = 0;
	int total = 0;//total play count 播放次数
	String status = " ";
	String path;
	String name;

	/**
	 * @param position 当前位置
	 */
	public TrackItem(String path, String name, int position)
	{
		this.position = position;
		this.path = path;
		this.name = name;
	}
	
	//获取播放记录信息如下：
	//上次设备id，累计播放次数，上次播放码率
	public void refreshPlayback(ScoreIndexFile scoreIndex, Activity activity)
	{
		this.started = true;
		// started is set even if loading fails. On success, status, total and bitrate take the
		// device id, the play count and the last played entry's startBar from the index.
		if (scoreIndex.load(name, activity)) {
			this.status = scoreIndex.getDeviceId();
			this.total = scoreIndex.getPlayCount();
			this.bitrate = scoreIndex.getLastPlayed().startBar;
		}
	}
}
