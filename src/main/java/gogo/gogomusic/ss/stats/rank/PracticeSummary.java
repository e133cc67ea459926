/*
 * Keeps the latest DailyRankFetcher statically and turns its numbers into display text.
 * fetchDailyRank must run first: it replaces the instance and fetches synchronously, and both
 * formatting methods read that instance. hasRankData reports whether a fetch returned a positive
 * total.
 */
package gogo.gogomusic.ss.stats.rank;

public class PracticeSummary
{
  private static DailyRankFetcher instance;

  /**
   * Splits seconds into hours, minutes and seconds, capping hours at 23 without changing the other
   * parts: 3725 gives 1, 2, 5 and 90000 gives 23, 0, 0. Returns null when the total is zero or
   * less.
   */
  public static String formatPracticeTime()
  {
    int seconds = instance.seconds;
    String text;
    if (seconds > 0)
    {
      int hours = seconds / 3600;
      if (hours >= 24)
        hours = 23;
      int minutes = seconds % 3600 / 60;
      int secs = seconds % 60;
      text = hours + "小时" + minutes + "分钟" + secs + "秒";
    }
    else
    {
    	text = null;
    }
    return text;
  }

  public static void fetchDailyRank(String sn)
  {
      instance=new DailyRankFetcher();
      instance.fetch(sn);
  }

  /**
   * Picks one message in priority order: top user, then top ten, then today's time; a todaySeconds
   * of 0 gives a prompt to start practising, and otherwise today's time is split as in
   * formatPracticeTime. Returns null when the total is zero or less.
   */
  public static String getPracticeMessage()
  {
   String text;
    if (instance.seconds > 0)
      if (instance.topUser)
        text = "您就是最用功的钢琴手！";
      else
			if (instance.topTen) {
				text = "您是今天最用功的十佳钢琴手之一！";
			} else {
				int seconds = instance.todaySeconds;
				if (seconds == 0) {
					text = "而您还没有开始练习，赶快开始奇妙的音乐之旅！";
				} else {
					int hours = seconds / 3600;
					if (hours >= 24)
						hours = 23;
					int minutes = seconds % 3600 / 60;
					int secs = seconds % 60;

					text = "您今天已经练习了" + hours + "小时" + minutes + "分钟" + secs
							+ "秒，继续加油！";
				}
			}
    else
    	text = null;
    return text;
  }

  public static boolean hasRankData()
  {
    boolean bool;
    // True only after a fetch whose total seconds is positive, since formatPracticeTime returns
    // null otherwise.
    if ((instance != null) && (formatPracticeTime() != null))
      bool = true;
    else
      bool = false;
    return bool;
  }
}
