/*
 * Loads a length-prefixed byte sequence and serves a sliding window over it: load() reads a 4-byte
 * count and then that many bytes, reset() must run first to create the window and rewind, and each
 * nextWindow() call returns up to 100 values around the position, then advances it by speed times
 * 3.
 */
package gogo.gogomusic.playback;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * MIDI数据读取器
 * 负责从输入流中读取MIDI数据，并提供按窗口读取的功能
 */
public class MidiDataReader {
	public static double speed;
	private static double position;
	private static Vector<Integer> data;
	private static Vector<Integer> window;
	public static boolean loaded;
	public MidiDataReader(){
	}
	public static void reset(){
		position=0;
		window = new Vector<Integer>();
	}
	public static void load(DataInputStream in){
		loaded = false;
		if(in!=null){
			try {
				int size = in.readInt();
				data = new Vector<Integer>(size);
				while(size-->0){
					data.addElement(in.read());
				}
				loaded = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public static Vector<Integer> nextWindow(){
		// The same Vector is returned every time and is cleared by the next call.
		window.clear();
		if(position>=data.size()){
			if(!data.isEmpty())
				window.addElement(data.lastElement());
		}else{
			int width = -50;
			// Position 10 covers indices -40 to 59, clipped to 0 to 59.
			for(int i=0;i<width*-2;i++){
				int z = (int)position+width+i;
				if(z>=0&&z<data.size())
					window.addElement(data.elementAt(z));
			}
			
			position+=speed*3;
		}
		return window;
	}
}
