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
			URLConnection localURLConnection = new URL("https://www.practice-rank.example:8443/pk/DailyRankServlet?sn=" + URLEncoder.encode(String.valueOf(sn), "UTF-8"))
					.openConnection();

			DataInputStream localDataInputStream = new DataInputStream(localURLConnection.getInputStream());
			try
			{
				if (localDataInputStream.readBoolean())
				{
					this.seconds = localDataInputStream.readInt();
					this.topUser = localDataInputStream.readBoolean();
					this.topTen = localDataInputStream.readBoolean();
					this.todaySeconds = localDataInputStream.readInt();

				}
			}
			finally
			{
				localDataInputStream.close();
			}
		}
		catch (IOException localIOException)
		{
			localIOException.printStackTrace();
		}
	}
}
