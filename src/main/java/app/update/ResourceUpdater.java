/*
 * Downloads numbered resource files for a version and resumes across runs. checkUpdate runs on a
 * background thread: it reports an APK already in the update folder, or asks the server for a
 * resource count and total size. It then restores saved progress, saves it again, and calls
 * onUpdateNeeded when resources remain. downloadResources then fetches each remaining index on its
 * own thread and saves progress after each file. The static fields carry that progress between the
 * two methods, so checkUpdate must run first.
 */
package app.update;

import gogo.gogomusic.common.AppGlobals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class ResourceUpdater {
	/**
	 * Server count and total bytes, then the next index to fetch and the bytes fetched so far.
	 */
	public static int remoteSize;
	public static int remoteCount;
	public static int localIndex;
	public static int localSize;
	/**
	 * True while downloadResources runs; checkUpdate returns at once while it is set.
	 */
	public static boolean downloading;

	public static void checkUpdate(final String version,
			final UpdateListener listener, final int channelId, final String sn) {
		System.out.println("do update " + downloading);
		if (downloading)
			return;
		new Thread() {
			public void run() {
				try {
					String localApk = findLocalApk();
					if (localApk != null) {
						listener.onApkReady(localApk);
					} else {
						URL url = new URL(
								"https://reshost.example:8443/smartscale/SmartScaleUpdateInfoServlet?v="
										+ version + "&c=" + channelId + "&sn="
										+ sn);
						URLConnection conn = url.openConnection();
						DataInputStream din = new DataInputStream(
								conn.getInputStream());
						try {
						// The reply holds two big-endian ints: the count, then the size.
						remoteCount = din.readInt();
						remoteSize = din.readInt();
						if (remoteCount > 0 && remoteSize > 0) {
							File root = new File(AppGlobals.getRootPath());
							File sfile = new File(root, "updateinfo_" + version);
							localIndex = 0;
							localSize = 0;
							// Saved progress for this version is used first; without it, the
							// previous patch version's progress is carried over.
							if (sfile.exists()) {
								DataInputStream sin = new DataInputStream(
										new FileInputStream(sfile));
								localIndex = sin.readInt();
								localSize = sin.readInt();
								sin.close();
							} else {
								loadLocalProgress(version);
							}
							// Written back at once, so this version's file exists from now on.
							saveProgress(version);
							if (localIndex < remoteCount) {
								listener.onUpdateNeeded();
							}
						}
						} finally {
							din.close();
						}
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Returns only the file name, not the path, of the first .apk listed in <root>/update,
			// or null.
			private String findLocalApk() {
				File root = new File(AppGlobals.getRootPath());
				if (root.exists()) {
					File d = new File(root, "update");
					if (d.isDirectory()) {
						File[] files = d.listFiles();
						for (File f : files) {
							String name = f.getName();
							if (name.endsWith(".apk"))
								return name;
						}
					}
				}
				return null;
			}
		}.start();
	}

	private static void loadLocalProgress(String version) throws IOException {
		String lastVersion = null;
		String[] arr = version.split("[.]");
		if (arr != null && arr.length > 3) {
			int v = Integer.parseInt(arr[3]);
			v--;
			lastVersion = arr[0] + "." + arr[1] + "." + arr[2] + "." + v;
		}
		if (lastVersion != null) {
			File root = new File(AppGlobals.getRootPath());
			File sfile = new File(root, "updateinfo_" + lastVersion);
			if (sfile.exists()) {
				DataInputStream sin = new DataInputStream(new FileInputStream(
						sfile));
				localIndex = sin.readInt();
				localSize = sin.readInt();
				sin.close();
			}
		}
	}

	public static void downloadResources(final String version,
			final UpdateListener listener, final int channelId, final String sn) {
		new Thread() {
			public void run() {
				// Index at thread start, compared after a failure to decide whether to retry.
				int start = localIndex;
				try {
					downloading = true;
					System.out.println(localIndex + "," + remoteCount);
					int r, size;
					byte[] buf;
					for (int i = localIndex; i < remoteCount; i++) {
						URL url = new URL(
								"https://reshost.example:8443/smartscale/SmartScaleGetUpdateResServlet?v="
										+ version + "&c=" + channelId + "&r="
										+ i + "&sn=" + sn);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						DataInputStream din = new DataInputStream(
								conn.getInputStream());
						File root = new File(AppGlobals.getRootPath());
						// Each reply starts with an int size and a UTF name; a name with a comma
						// uses its second part, so a,b/c.mp3 becomes b/c.mp3.
						size = din.readInt();
						String filename = din.readUTF();
						String[] arr = filename.split(",");
						if (arr.length > 1)
							filename = arr[1];
						File resFile = new File(root, filename);
						// Canonical names resolving outside the root are skipped without writing a
						// file, saving progress or notifying the listener.
						if (!isInsideRoot(root, resFile)) {
							din.close();
							continue;
						}
						File dir = resFile.getParentFile();
						if (!dir.exists())
							dir.mkdirs();
						if (dir.exists()) {
							deleteStaleParts(dir, resFile.getName());
							if (size > 0) {
								FileOutputStream fout = new FileOutputStream(
										resFile);
								try {
								r = 0;
								// Copies until size bytes are written, sizing each buffer by
								// available() or 2048 when none is reported; a stream that ends
								// early raises IOException.
								while (r < size) {
									int len = din.available();
									if (len <= 0)
										len = 2048;
									buf = new byte[len];
									int count = din.read(buf);
									if (count < 0)
										throw new IOException("stream ended early");
									fout.write(buf, 0, count);
									r += count;
									System.out.println("down " + count);
								}
								} finally {
									fout.close();
								}
							}
							// Progress advances only when the directory exists; finishing index i
							// means the next run resumes at i + 1.
							localIndex = i + 1;
							localSize += size;
							saveProgress(version);
						}
						din.close();
						listener.onProgress(localIndex);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// Resumes from the saved index while an attempt gets further; the retry then
					// owns the downloading flag.
					if (localIndex > start) {
						downloadResources(version, listener, channelId, sn);
						return;
					}
				}
				// Reached after the loop completes or after a failure that made no progress.
				downloading = false;
			};

			private boolean isInsideRoot(File root, File file)
					throws IOException {
				// Canonical paths resolve .. and links; the trailing separator keeps a sibling
				// such as root2 from matching root.
				String base = new File(root, "").getCanonicalPath();
				if (!base.endsWith(File.separator))
					base += File.separator;
				return file.getCanonicalPath().startsWith(base);
			}

			private void deleteStaleParts(File dir, String fileName) {
				// For .mp3 names with one of three markers after the first character, deletes the
				// files in dir whose names share the prefix up to the end of that marker. The
				// first marker found, in the listed order, sets the prefix.
				if (fileName.endsWith(".mp3")) {
					int i = fileName.indexOf("\u61621_");
					int j = fileName.indexOf("\u61622_");
					int k = fileName.indexOf("\u4f341_");
					if (i > 0 || j > 0 || k > 0) {
						String s = null;
						if (i > 0)
							s = fileName.substring(0, i + 3);
						else if (j > 0)
							s = fileName.substring(0, j + 3);
						else if (k > 0)
							s = fileName.substring(0, k + 3);
						if (s != null) {
							File[] files = dir.listFiles();
							for (int t = 0; t < files.length; t++) {
								File f = files[t];
								if (f.isFile() && f.getName().startsWith(s)) {
									f.delete();
								}
							}
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Overwrites updateinfo_<version> with localIndex, then localSize, as two ints; failures are
	 * only printed.
	 */
	public static void saveProgress(String version) {
		File root = new File(AppGlobals.getRootPath());
		File sfile = new File(root, "updateinfo_" + version);
		try {
			DataOutputStream sout = new DataOutputStream(new FileOutputStream(
					sfile));
			sout.writeInt(localIndex);
			sout.writeInt(localSize);
			sout.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
