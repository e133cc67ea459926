package gogo.gogomusic.common;

import java.io.DataInputStream;
import java.util.ArrayList;

/**
 * The name the menu screens use for RequestClient. The rows of a reply are kept as appList
 * (command 2003) or records (2006), its long array as ranks (2005).
 */
public class CommandClient extends RequestClient {
	public ArrayList<String[]> appList;
	public ArrayList<String[]> records;
	public long[] ranks;

	@Override
	public int readResponse(DataInputStream input) {
		int rt = super.readResponse(input);
		appList = rows;
		records = rows;
		ranks = longValues;
		return rt;
	}

	public int sendStringArray(String[] values) {
		return sendStrings(values);
	}

	public int sendStringTriple(String userName, String session, String hash) {
		return requestUpdate(userName, session, hash);
	}

	public int sendStringsWithInts(String userName, String session, String hash, int[] values) {
		return requestIntUpdate(userName, session, hash, values);
	}

	public int queryUserRanks(String userName, String session, String hash, long[] data) {
		return requestLongUpdate(userName, session, hash, data);
	}

	public int sendFileInfo(String userName, String session, byte[] data, String filename,
			String path, String hash, String digest) {
		return uploadData(userName, session, data, filename, path, hash, digest);
	}

	public int getStatus() {
		return getCode();
	}

	public int getCommand() {
		return getCode();
	}

	public void setCommand(int code) {
		setCode(code);
	}
}
