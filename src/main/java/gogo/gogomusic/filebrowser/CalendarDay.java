/*
 * Holds one cell of the history calendar; hasEntry is false for padding cells.
 */
package gogo.gogomusic.filebrowser;

public class CalendarDay
{
	String title;
	String path;
	int year;
	int month;
	int day;
	int playCount;
	int durationSeconds;
	
	public CalendarDay() {
	}
	
	/**
	 * Under an hour, one minute is added: 90 s gives 2分钟. 3725 s is 62 min and gives 1小时2分, while
	 * 3600 s gives 1小时.
	 */
	public String formatDuration()
	{
		int durationMinutes = durationSeconds / 60;
		String text;
		
		if (durationMinutes >= 60) {
			text = (durationMinutes / 60) + "小时";
			if ((durationMinutes % 60) != 0) {
				text += durationMinutes % 60 + "分";
			}
		} else {
			text = (durationMinutes + 1) + "分钟";
		}
		
		return text;
	}
	
	boolean hasEntry;
}
