/*
 * Decides whether an update notice is needed from updatenews.txt in a given directory. A dotted
 * four-part version in the file is packed four bits per part, from shift 12 down to 0, and an
 * update is reported when that value is below this build's. Otherwise the whole text is compared
 * with the marker. saveUpdateNews writes the file for later checks.
 */
package gogo.gogomusic.playback;

import java.io.File;

public class UpdateChecker{

	public static int versionMajor;
	public static int versionMinor;
	public static int versionPatch;
	public static int versionBuild;
	public static int checkMode = 3;
	public static String updateDir;
	public static final String[] adUrls;

	static {

		adUrls = new String[] { null, null, "https://updates.example:8443/app/ad1.htm" };
	}

	public static boolean needsUpdate(final String directoryPath, final String marker) {

		if (UpdateChecker.checkMode == 0) {
			return false;
		}
		if (AppConfig.debugMode) {
			return false;
		}
		final File directory = new File(directoryPath);
		// The marker is stored before any file checks, even when the directory is missing.
		UpdateChecker.updateDir = marker;
		if (directory.exists()) {
			final File file = new File(directory, "updatenews.txt");
			if (file.exists()) {
				final String content = FileUtils.readText(file);
				final String[] segments = content.split("[.]");
				int minimumVersion = 0;
				parse: {

					if (segments.length >= 4) {
						try {
							UpdateChecker.versionMajor = Integer.parseInt(segments[0]);
							UpdateChecker.versionMinor = Integer.parseInt(segments[1]);
							UpdateChecker.versionPatch = Integer.parseInt(segments[2]);
							UpdateChecker.versionBuild = Integer.parseInt(segments[3]);
							minimumVersion = (UpdateChecker.versionMajor << 12 | UpdateChecker.versionMinor << 8 | UpdateChecker.versionPatch << 4 | UpdateChecker.versionBuild);
							// 6419 is the packed version of this build
							System.out.println("update info " + Integer.toHexString(minimumVersion) + "," + Integer.toHexString(6419));
							return minimumVersion < 6419;
						} catch (Exception exception) {

							exception.printStackTrace();
							break parse;
						}
					}
				}
				if (content.equals(marker)) {
					return false;
				}
			}
		}
		// A missing directory or file, or text other than the marker, counts as needing an update.
		return true;
	}

	public static void saveUpdateNews(final String path, final String content) {
		final File directory = new File(path);
		if (directory.exists()) {
			final File target = new File(directory, "updatenews.txt");
			FileUtils.writeText(target, content);
		}
	}
}
