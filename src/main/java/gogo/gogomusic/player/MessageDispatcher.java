/*
 * Turns EventHandler codes into actions on a PlaybackContext, mostly by posting an empty message
 * with a different number to its handler, and sometimes by setting tempo, pitch shift, volume or
 * recorder state directly. Codes not listed are ignored. parseKeyValues is a static helper for
 * "key,value:key,value" strings.
 */
package gogo.gogomusic.player;

import gogo.gogomusic.playback.EventHandler;
import gogo.gogomusic.playback.RecorderState;

public class MessageDispatcher extends EventHandler {
	private PlaybackContext owner;
	
	/**
	 * "a,1:b,2" gives {{"a","1"},{"b","2"}}, split at each entry's first comma. Null or empty
	 * input returns null, and an entry with no comma makes substring throw.
	 */
	public static String[][] parseKeyValues(String s){
		if(s != null && s.length() > 0){
			String[] words = s.split(":");
			if(words != null && words.length > 0){
				String[][] wlist = new String[words.length][2];
				for(int m = 0, n; m < wlist.length; m++){
					n = words[m].indexOf(",");
					wlist[m][0] = words[m].substring(0, n);
					wlist[m][1] = words[m].substring(n+1);
				}
				return wlist;
			}
		}
		return null;
	}
	
	public MessageDispatcher(PlaybackContext context){
		owner = context;
	}
	
	@Override
	public void handle(int code, Object arg){
		switch(code){
		case 0:
			owner.handler.sendEmptyMessage(20);
			break;
		case 1:
			owner.handler.sendEmptyMessage(21);
			break;
		case 3:
			owner.handler.sendEmptyMessage(27);
			break;
		case 8:
			owner.handler.sendEmptyMessage(22);
			break;
		case 9:
			owner.handler.sendEmptyMessage(23);
			break;
		case 10:
			owner.handler.sendEmptyMessage(24);
			break;
		case 11:
			owner.handler.sendEmptyMessage(28);
			break;
		case 12:
			owner.handler.sendEmptyMessage(29);
			break;
		case 13:
			owner.handler.sendEmptyMessage(30);
			break;
		case 14:
			// The path is stored before the message is posted, so the handler can read it.
			owner.songPath = (String)arg;
			owner.handler.sendEmptyMessage(14);
			break;
		case 17:
			owner.handler.sendEmptyMessage(25);
			break;
		case 37:
			owner.setTempo(((Integer)arg).intValue());
			break;
		case 38:
			owner.setPitchShift(((Integer)arg).intValue());
			break;
		case 39:
			int tempVolume = ((Integer)arg).intValue();
			// Zero or negative volumes are ignored.
			if(tempVolume > 0)
				owner.volumeSettings.level = tempVolume;
			break;
		case 40:
			owner.handler.sendEmptyMessage(31);
			break;
		case 100:
		case 101:
			owner.handle(code);
			break;
		case 201:
			// The static recorder state is set before messages 20 and 6 are posted.
			RecorderState.hasRecorder = true;
			RecorderState.instrumentPath = (String)arg;
			owner.handler.sendEmptyMessage(20);
			owner.handler.sendEmptyMessage(6);
			break;
		}
	}
}
