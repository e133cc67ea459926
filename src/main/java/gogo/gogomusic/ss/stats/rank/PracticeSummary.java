package gogo.gogomusic.ss.stats.rank;

public class PracticeSummary
{
  private static DailyRankFetcher instance;

  public static String formatPracticeTime()
  {
    int i = instance.seconds;
    String text;
    if (i > 0)
    {
      int n = i / 3600;
      if (n >= 24)
        n = 23;
      int i1 = i % 3600 / 60;
      int i2 = i % 60;
      text = n + "小时" + i1 + "分钟" + i2 + "秒";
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
				int i = instance.todaySeconds;
				if (i == 0) {
					text = "而您还没有开始练习，赶快开始奇妙的音乐之旅！";
				} else {
					int i1 = i / 3600;
					if (i1 >= 24)
						i1 = 23;
					int i2 = i % 3600 / 60;
					int i3 = i % 60;

					text = "您今天已经练习了" + i1 + "小时" + i2 + "分钟" + i3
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
    if ((instance != null) && (formatPracticeTime() != null))
      bool = true;
    else
      bool = false;
    return bool;
  }
}
