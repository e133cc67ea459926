/*
 * Fetches one ranking record for the given sn over HTTP and stores it in the four fields, which
 * keep their earlier values when the leading flag is false.
 */
package gogo.gogomusic.ss.v0.ranking;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class DailyRankFetcher {
	
	int rank;
	boolean rising;
	boolean isNew;
	int score;
	
	public void loadRank(String sn) {
		try {
			URL url = new URL(
					"http://rank-server.example:8080/pk/DailyRankServlet?sn=" + sn);
			URLConnection con = url.openConnection();
			DataInputStream dataIn = new DataInputStream(con.getInputStream());
			try {
			// leading flag tells whether rank data follows
			if(dataIn.readBoolean() == true) {
				// The reads must follow the stream's order (int, boolean, boolean, int), or the
				// values are misread.
				rank = dataIn.readInt();
				rising = dataIn.readBoolean();
				isNew = dataIn.readBoolean();
				score = dataIn.readInt();
			}
			} finally {
				// Runs even when a read throws, so the stream is always closed.
				dataIn.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
