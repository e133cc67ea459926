/*
 * Fetches one user's daily practice ranking from a fixed HTTPS servlet, passing sn URL-encoded as
 * UTF-8, and keeps the reply in package-visible fields that PracticeSummary reads.
 */
package gogo.gogomusic.ss.stats.rank;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class DailyRankFetcher
{
	int seconds;
	boolean topUser;
	boolean topTen;
	int todaySeconds;

	public void fetch(String sn)
	{
		try
		{
			URLConnection con = new URL("https://www.practice-rank.example:8443/pk/DailyRankServlet?sn=" + URLEncoder.encode(String.valueOf(sn), "UTF-8"))
					.openConnection();

			DataInputStream dataIn = new DataInputStream(con.getInputStream());
			try
			{
				// The reply opens with a boolean, and only when it is true do the two ints and two
				// booleans follow. Otherwise, or on an IOException, which is printed, the fields
				// keep their values: 0 and false for a new instance.
				if (dataIn.readBoolean())
				{
					this.seconds = dataIn.readInt();
					this.topUser = dataIn.readBoolean();
					this.topTen = dataIn.readBoolean();
					this.todaySeconds = dataIn.readInt();

				}
			}
			finally
			{
				dataIn.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
