/*
 * Holds one practice record and reads and writes it as a binary file through data streams. save
 * always writes the newest layout: title, name, format tag 0x100300, path and version, then
 * comment, details, finished flag, note and score. Optional strings are written as a 0 or 1 flag
 * plus the text, and an engine's segment state is appended when one is given. load reads the same
 * order but gates later fields on the format tag it finds, so older files load with defaults.
 */
package gogo.gogomusic.filebrowser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import gogo.gogomusic.pitch.PlaybackEngine;

/**
 * 记录信息。保存的成员以 {@link #save(RecordInfo, String, PlaybackEngine, int)} 为准
 *
 */
public class RecordInfo
{
	private boolean commentSet = false; //已经添加了评语?
	private boolean detailsSet = false;
	private boolean finished = false;
	private int version;
	private String comment;
	private String album;
	private String title;
	private String name;
	private String path;
	public String note;
	
	private int trackIndex;
	private String artist;
	private String genre;
	/**
	 * This is -1 until a score is set, and -2 after loading a file too old to hold one;
	 * getScoreText turns both into text.
	 */
	public int score = -1;
	
	/**
	 * Skips the first string and returns the second, which save writes from name; any read failure
	 * gives null.
	 */
	public static String readTitle(File recFile)
	{
		String title = null;
		DataInputStream in = null;
		
		try {
			in = new DataInputStream(new FileInputStream(recFile));
			in.readUTF();
			title = in.readUTF();
		}
		catch (Exception e) {}
		finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) {}
			}
		}

		return title;
	}
	
	public static void save(RecordInfo record, String recFile, PlaybackEngine pbcon,
			int score)
	{
		if (record == null) {
			return;
		}
		
		File file = new File(recFile);
		DataOutputStream dos = null;
		try {
			// title, name and path must be non-null, because writeUTF throws NullPointerException
			// on null and only IOException is caught here.
			file.createNewFile();
			dos = new DataOutputStream(new FileOutputStream(file));
			dos.writeUTF(record.title);
			dos.writeUTF(record.name);
			// This format tag is what load reads back to decide which later fields exist. It is
			// separate from the record's own version, which is written next.
			dos.writeInt(0x100300);
			
			dos.writeUTF(record.path);
			dos.writeInt(record.version);
			dos.writeBoolean(record.commentSet);
			writeString(dos, record.comment);

			dos.writeBoolean(record.detailsSet);
			dos.writeInt(record.trackIndex);
			writeString(dos, record.album);
			writeString(dos, record.artist);
			writeString(dos, record.genre);
			dos.writeBoolean(record.finished);
			writeString(dos, record.note);
			dos.writeInt(score);
			
			// Segment state goes last, so load can restore it only after reading every earlier
			// field.
			if (pbcon != null) {
				pbcon.saveState(dos);
			}
			
			dos.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (dos != null) {
				try { dos.close(); } catch (IOException e) {}
			}
		}
	}
	
	private static void writeString(DataOutputStream dos, String s) throws IOException
	{
		if (s == null) {
			dos.writeInt(0);
		} else {
			dos.writeInt(1);
			dos.writeUTF(s);
		}
	}

	private static String readString(DataInputStream dis) throws IOException
	{
		int state;
		
		state = dis.readInt();
		
		// Any flag other than 1 reads as null.
		if (state == 1) {
			return dis.readUTF();
		}
		
		return null;
	}
	
	/**
	 * Reloads the record from path + "i" and rewrites it with the new score and segments. load
	 * never returns null; a record lacking title, name or path is left unwritten.
	 */
	public static void saveByPath(String path, PlaybackEngine pbcon, int score)
	{
		if (path == null) {
			return;
		}
		
		RecordInfo record = load(path + "i", null);
		if (!record.isComplete()) {
			return;
		}
		save(record, path + "i", pbcon, score);
	}

	public void setDetails(String recAlbum, int recTrackIndex, String recArtist, String recGenre, String recNote)
	{
		this.album = recAlbum;
		this.trackIndex = recTrackIndex;
		this.artist = recArtist;
		this.genre = recGenre;
		this.detailsSet = true;
		
		this.note = recNote;
	}
	
	public void setFinished(boolean fin)
	{
		this.finished = fin;
	}
	
	public void setBasics(String recTitle, String recName, String recPath, int recVersion)
	{
		this.title = recTitle;
		this.name = recName;
		this.path = recPath;
		this.version = recVersion;
	}
	
	public void setComment(String comment)
	{
		this.comment = comment;
		this.commentSet = true;
	}
	
	/**
	 * 
	 * @param recFile 记录文件
	 * @param pbcon 从文件读取分段信息
	 * @return RecordInfo 读取到的记录信息
	 */
	public static RecordInfo load(String recFile, PlaybackEngine pbcon)
	{
		// A missing file, or a read error partway through, still returns a record holding whatever
		// had been read so far.
		RecordInfo record = new RecordInfo();
		File file = new File(recFile);
		
		if (file.exists()) {
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(new FileInputStream(file));
				record.title = dis.readUTF();
				record.name = dis.readUTF();
				// This holds the format tag only until the real version is read below; recVer
				// keeps the tag.
				record.version = dis.readInt();
				record.path = dis.readUTF();
				int recVer = record.version;
				
				// Files with a tag below 0x100100 stop after the path, so the remaining fields
				// keep their defaults.
				if (record.version >= 0x100100) {
					record.version = dis.readInt();
					record.commentSet = dis.readBoolean();
					record.comment = readString(dis);
					
					record.detailsSet = dis.readBoolean();
					record.trackIndex = dis.readInt();
					record.album = readString(dis);
					record.artist = readString(dis);
					record.genre = readString(dis);
					record.finished = dis.readBoolean();
				}
				
				if (recVer >= 0x100101) {
					record.note  = readString(dis);
				}
				
				if (recVer >= 0x100300) {
					record.score  = dis.readInt();
				} else {
				    // Files older than 0x100300 carry no score, and -2 marks that.
				    record.score = -2;
				}
				
				// State exists from tag 0x100200 on and follows directly after the last field read
				// above.
				if (pbcon != null && recVer >= 0x100200) {
					pbcon.restoreState(dis);
				}
				
				dis.close();

			} catch (Exception e) {
			} finally {
				if (dis != null) {
					try { dis.close(); } catch (IOException e) {}
				}
			}
		}
		
		return record;
	}
	
	public String getPath() {
		return path;
	}

	/** A record loaded from a missing or unreadable file lacks its title, name or path. */
	public boolean isComplete() {
		return title != null && name != null && path != null;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	/**
	 * 获取相对目录路径
	 * @return 相对目录路径
	 */
	public String getShortPath() {
		// Returns the part from the first space onward, space included, when that space is not the
		// first character: "a b" gives " b". Otherwise it returns the whole path, or null.
		if (path != null) {
			int i = path.indexOf(' ');
			if (i > 0) {
				return path.substring(i);
			}
		}
		
		return path;
	}
	
	public int getVersion() {
		return version;
	}
	
	public boolean hasComment() {
		return commentSet;
	}
	
	public boolean isDetailed() {
		return detailsSet;
	}
	
	/**
	 * @return boolean 是否完成
	 */
	public boolean isFinished() {
		return finished;
	}
	
	public String getComment() {
		return comment;
	}

	public String getAlbum() {
		return album;
	}

	public int getTrackIndex() {
		return trackIndex;
	}

	public String getArtist() {
		return artist;
	}

	public String getGenre() {
		return genre;
	}

	public String getScoreText()
	{
	    // For example, a score of 85 shows as "85分".
	    if (score == -1) {
	        return "未完成";
	    } else if (score == -2) {
	        return "---";
	    }
	    else {
	        return score + "分";
	    }
	}
}
