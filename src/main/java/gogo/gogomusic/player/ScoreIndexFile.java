/*
 * Stores per-score playback bookkeeping in a binary file in a "flag" directory beside the score,
 * named from the user id and the score stem. The data is a last-played range, a play count, a
 * title, a stamp string, an extra int and a list of saved ranges. The full constructor resolves
 * the path, then reads the current format through openIndex, or rebuilds state from legacy files
 * when no usable file exists; load rereads only the header fields. Callers then change state and
 * call save, which writes the current version and afterwards drops entries and lastPlayed.
 */
package gogo.gogomusic.player;

import android.content.Context;

import gogo.gogomusic.common.AppConfig;
import gogo.gogomusic.common.SettingDevice;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ScoreIndexFile {
	
	///  file format structure, order by writeXXX
	/// UTF8: version;
	/// bool: device_id exists;
	///   if true, UTF8: device_id.
	/// bool: last_entry exists; 
	///   if true, UTF8: name;  int32: start_bar;  int32: end_bar;  int32: start_tick;  int32: end_tick;  int32: marker;
	/// int32: play_count;
	/// int32: extra;
	/// bool: title exists;
	///   if true, UTF8: title;
	/// bool: entries exists;
	///   if true, int32: entry_count; then each entry written like last_entry.
	
	//// extra is only read when the version starts with INDEX_FILE_VERSION.
	
	private String indexPath;
	/**
	 * Newest first when filled through addEntry. It may hold null elements read from the file.
	 */
	private ArrayList<Entry> entries;
	private String deviceId;
	private String title;
	private Entry lastPlayed;
	private int playCount = 0;
	/**
	 * Version string read by openIndex. The constructor uses it to decide whether the extra field
	 * is present.
	 */
	private String formatVersion;
	public int extra;//< extra index file data

	/**
	 * A non-static inner class, so every instance needs an enclosing ScoreIndexFile; newEntry
	 * creates them for outside callers.
	 */
	public class Entry {
		public String name;
		public int startBar, endBar, startTick, endTick;
		public int marker;
		
		public Entry(String aName, int aStartBar, int aEndBar, int aStartTick, int aEndTick, int aMarker) {
			name = aName;
			startBar = aStartBar;
			endBar = aEndBar;
			startBar = aStartBar;
			startTick = aStartTick;
			endTick = aEndTick;
			marker = aMarker;
		}
	}

	/**
	 * Counterpart of writeString: a false flag yields null, otherwise one modified-UTF-8 string
	 * follows.
	 */
	private String readString(DataInputStream reader) throws IOException {
		String result = null;
		if (reader.readBoolean()) {
			result = reader.readUTF();
		}
		
		return result;
	}

	/**
	 * writeUTF prefixes an unsigned 16-bit byte length, so a string over 65535 encoded bytes
	 * throws UTFDataFormatException.
	 */
	private void writeString(DataOutputStream writer, String value) throws IOException {
		if (value == null) {
			writer.writeBoolean(false);
		} else {
			writer.writeBoolean(true);
			writer.writeUTF(value);
		}
	}
	
	private Entry readEntry(DataInputStream reader) throws IOException {
		Entry result = null;
		
		if (reader.readBoolean()) {
			// Java evaluates arguments left to right, so the five ints fill startBar, endBar,
			// startTick, endTick and marker in the same order writeEntry wrote them.
			result = new Entry(reader.readUTF(), reader.readInt(), reader.readInt(), reader.readInt(), reader.readInt(), reader.readInt());
		}
		
		return result;
	}

	private void writeEntry(DataOutputStream writer, Entry value) throws IOException {
		if (value == null) {
			writer.writeBoolean(false);
		} else {
			writer.writeBoolean(true);
			writer.writeUTF(value.name);
			writer.writeInt(value.startBar);
			writer.writeInt(value.endBar);
			writer.writeInt(value.startTick);
			writer.writeInt(value.endTick);
			writer.writeInt(value.marker);
		}
	}

	private ArrayList<Entry> readEntries(DataInputStream reader) throws IOException {
		ArrayList<Entry> result = null;
		
		if (reader.readBoolean()) {
			result = new ArrayList<Entry>();
			// The count includes null elements, because each element carries its own presence
			// flag. For example, the list [A, null] is written as true, 2, true plus A, false, and
			// reads back with a null second element.
			int count = reader.readInt();
			
			for (int i = 0; i < count; ++i) {
				result.add(readEntry(reader));
			}
		}
		
		return result;
	}

	private void writeEntries(DataOutputStream writer, ArrayList<Entry> list) throws IOException {
		if (list == null) {
			writer.writeBoolean(false);
		} else {
			writer.writeBoolean(true);
			writer.writeInt(list.size());
			
			for (Entry item : list) {
				writeEntry(writer, item);
			}
		}
	}

	/**
	 * On success, the returned stream is positioned just after the version string, and the caller
	 * must close it. A missing file, a read failure or a version not starting with "V" gives null.
	 * formatVersion is set even when the version is rejected.
	 */
	private DataInputStream openIndex(File file) {
		DataInputStream result = null;
		
		if (file.exists()) {
			try {
				result = new DataInputStream(new FileInputStream(file));
				formatVersion = result.readUTF();
				
				if (formatVersion.indexOf("V") == 0) {
					return result;
				}
			} catch (Exception e) {
			}
			
			if (result != null) {
				try {
					result.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Reads the first string of the file at indexPath and keeps it only if it contains a slash. On
	 * any read failure the result stays null.
	 */
	private String readLegacyName() {
		File oldFile = new File(indexPath);
		String result = null;
		
		if (oldFile.exists()) {
			DataInputStream oldReader = null;
			try {
				oldReader = new DataInputStream(new FileInputStream(oldFile));
				result = oldReader.readUTF();
				oldReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeQuietly(oldReader);
			}
			
			if (result != null) {
				if (result.lastIndexOf("/") == -1) {
					result = null;
				}
			}
		}
		
		return result;
	}
	
	private int readPlayCount(String fileBase) {
		int result = 0;
		// Builds the legacy path from the score path, e.g. "/sd/music/song.ss" gives
		// "/sd/music/flag/song_no.1". Returns that file's first int, or 0 if the file is missing
		// or unreadable.
		int start = fileBase.lastIndexOf('/');
		String flagPath = fileBase.substring(0, start) + "/flag";
		start = fileBase.lastIndexOf('/');
		int end = fileBase.lastIndexOf('.');
		String flagPath2 = flagPath + "/" + fileBase.substring(start + 1, end);
		String numPath = flagPath2 + "_no.1";
		
		File oldFile = new File(numPath);
		
		if (!oldFile.exists()) {
			return result;
		}
		
		DataInputStream oldReader = null;
		try {
			oldReader = new DataInputStream(new FileInputStream(oldFile));
			
			result = oldReader.readInt();
			oldReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(oldReader);
		}
		
		return result;
	}
	
	/**
	 * Requires ".ss" after the last slash, otherwise substring throws. Example:
	 * "/sd/music/song.ss" gives "song".
	 */
	public static String fileStem(String fileBase) {
		int start = fileBase.lastIndexOf("/");
		int end = fileBase.lastIndexOf(".ss");
		return fileBase.substring(start + 1, end);
	}
	
	private void prepareIndexPath(String fileBase, Context context) {
		// When both of these static values are set, indexPath keeps whatever value it already had.
		if (d.a.a.b.a_2.a > 0 && d.a.a.b.a_2.b != null) {
			return;
		}
		
		String stem = fileStem(fileBase);
		int end = fileBase.lastIndexOf("/");
		String indexDir = fileBase.substring(0, end + 1) + "flag";
		File dir = new File(indexDir);
		
		if (!dir.exists()) {
			// mkdir creates only the last level, so the score's own directory must already exist.
			dir.mkdir();
		}
		
		// Example: "/sd/music/song.ss" with user id "u7" gives "/sd/music/flag/u7song.ssi".
		indexPath = indexDir + "/" + AppConfig.getInstance(context).getUserId() + stem + ".ssi";
	}

	private static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public ScoreIndexFile() {
	}

	public ScoreIndexFile(String fileBase, Context context) {
		prepareIndexPath(fileBase, context);

		File indexContainer = new File(indexPath);
		DataInputStream indexFile = null;
		
		if (indexContainer.exists()) {
			indexFile = openIndex(indexContainer);
		}

		if (indexFile == null) {
			int compressedValues = readPlayCount(fileBase);
			title = readLegacyName();
			// The legacy int packs two bars, e.g. 1203 becomes startBar 3 and endBar 12.
			lastPlayed = new Entry("旧版时间", compressedValues % 100, compressedValues / 100, 0, 0, 0);
			
			// lastPlayed is always set on this path, but it joins entries only when the packed
			// value is non-zero.
			if (compressedValues != 0) {
				entries = new ArrayList<Entry>();
				entries.add(lastPlayed);
			}
		} else {
			try {
				deviceId = readString(indexFile);
				lastPlayed = readEntry(indexFile);
				playCount = indexFile.readInt();
				
				if (formatVersion.indexOf(INDEX_FILE_VERSION) == 0) {
					extra = indexFile.readInt();
				}
				
				title = readString(indexFile);
				entries = readEntries(indexFile);
				indexFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				closeQuietly(indexFile);
			}
		}
		
		// Guarantees a non-null list after construction, so addEntry works on a fresh instance.
		if (entries == null) {
			entries = new ArrayList<Entry>();
		}
	}
	
	private final static String INDEX_FILE_VERSION = "VSI1204";
	
	/**
	 * Rereads only deviceId, lastPlayed and playCount, leaving title, extra and entries untouched.
	 * Returns false when openIndex finds no usable file. Otherwise returns true, even if a read
	 * fails partway.
	 */
	public boolean load(String fileBase, Context context) {
		prepareIndexPath(fileBase, context);
		File indexFile = new File(indexPath);
		DataInputStream indexReader = openIndex(indexFile);
		
		if (indexReader != null) {
			try {
				deviceId = readString(indexReader);
				lastPlayed = readEntry(indexReader);
				playCount = indexReader.readInt();
				indexReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				closeQuietly(indexReader);
			}
		} else {
			return false;
		}
		
		return true;
	}
	
	public Entry newEntry(String name, int startBar, int endBar, int startTick, int endTick, int marker) {
		return new Entry(name, startBar, endBar, startTick, endTick, marker);
	}

	public void incrementPlayCount() {
		playCount += 1;
	}
	
	public void addEntry(Entry entry) {
		// Inserting at index 0 keeps the newest entry first.
		entries.add(0, entry);
	}
	
	public void setTitle(String text) {
		title = text;
	}

	public void setLastPlayed(Entry entry) {
		lastPlayed = entry;
	}

	public int getPlayCount() {
		return playCount;
	}
	
	public Entry getLastPlayed() {
		return lastPlayed;
	}

	public String getTitle() {
		return title;
	}
	
	public ArrayList<Entry> getEntries() {
		return entries;
	}
	
	/**
	 * Insertion sort into descending name order. Each name goes after every existing name that
	 * compares greater or equal, so equal names keep their original order. Example: "b", "a", "c"
	 * becomes "c", "b", "a". The sorted list then replaces entries.
	 */
	public ArrayList<Entry> getSortedEntries() {
		if (entries != null) {
			int entryCount = entries.size();
			ArrayList<Entry> sortedList = new ArrayList<Entry>();
			
			for (int k = 0; k < entryCount; ++k) {
				String name = entries.get(k).name;
				int insertAt = 0;
				
				while (insertAt < sortedList.size()) {
					if (name.compareTo(sortedList.get(insertAt).name) <= 0) {
						++insertAt;
					} else {
						break;
					}
				}
				
				sortedList.add(insertAt, entries.get(k));
			}
			
			entries = sortedList;
		}
		
		return entries;
	}

	public String getDeviceId() {
		return deviceId;
	}
	
	public void save() {
		File file = new File(indexPath);
		DataOutputStream indexFile = null;
		
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			
			indexFile = new DataOutputStream(new FileOutputStream(file));
			
			// Always writes the current version string, so a legacy or older file takes the
			// current layout, with extra, on its first save.
			indexFile.writeUTF(INDEX_FILE_VERSION);
			writeString(indexFile, deviceId);
			writeEntry(indexFile, lastPlayed);
			indexFile.writeInt(playCount);
			indexFile.writeInt(extra);
			writeString(indexFile, title);
			writeEntries(indexFile, entries);
			indexFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(indexFile);
		}
		
		// Cleared after writing, so getEntries and getLastPlayed return null until the instance is
		// rebuilt, and addEntry needs a fresh instance.
		entries = null;
		lastPlayed = null;
	}
	
	public void updateDeviceId() {
		// The stamp stored here is the current date-time string. It is written as the first
		// optional string in the file.
		deviceId = SettingDevice.getCurrentDateTime();
	}
}
