/*
 * Decides whether an update notice is due by reading updatenews.txt in a given folder, and
 * saveNews writes the latest news text there so the same text is not reported again. A file
 * holding four dotted numbers is compared with a fixed version threshold instead of the news text.
 */
package gogo.gogomusic.pitch;

import java.io.File;

public class UpdateChecker {
    public static int versionMajor;
    public static int versionMinor;
    public static int versionPatch;
    public static int versionBuild;
    /**
     * 0 disables the check; every other value behaves the same here.
     */
    public static int checkLevel = 3;
    public static String lastNews;

    public static final String[] adUrls = new String[]{null, null, "http://ads.example:8080/promo/ad1.htm"};

    public static boolean needsUpdate(String folderPath, String news) {
        if (checkLevel == 0) {
            return false;
        }
        if (AppConfig.skipUpdateCheck) {
            return false;
        }

        File folder = new File(folderPath);
        // Recorded before any file check, so it holds the last news passed in even when no file
        // exists.
        lastNews = news;
        if (folder.exists()) {
            File newsFile = new File(folder, "updatenews.txt");
            if (newsFile.exists()) {
                String text = FileUtil.readText(newsFile);
                if (text == null) {
                    return true;
                }
                String[] parts = text.split("[.]");
                parse:
                {
                    if (parts.length >= 4) {
                        int version;
                        try {
                            versionMajor = Integer.parseInt(parts[0]);
                            versionMinor = Integer.parseInt(parts[1]);
                            versionPatch = Integer.parseInt(parts[2]);
                            versionBuild = Integer.parseInt(parts[3]);
                            version = versionMajor << 12 | versionMinor << 8 | versionPatch << 4;
                            version |= versionBuild;
                            System.out.println("update info " + Integer.toHexString(version) + "," + Integer.toHexString(6419));
                        } catch (Exception e) {
                            e.printStackTrace();
                            break parse;
                        }

                        // Only a parse failure or fewer than four parts falls through to the news
                        // comparison.
                        return version < 6419;
                    }
                }

                if (text.equals(news)) {
                    return false;
                }
            }
        }

        // A missing folder or file, or text that differs from news, means an update is due.
        return true;
    }

    public static void saveNews(String folderPath, String news) {
        File folder = new File(folderPath);
        if (folder.exists()) {
            FileUtil.writeText(new File(folder, "updatenews.txt"), news);
        }
    }
}
