package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import gogo.gogomusic.common.AppGlobals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class ResourceUpdaterTest {
	/**
	 * Volatile because the updater calls the listener from its own threads while the test polls
	 * these fields.
	 */
	private volatile int needed;
	private volatile int progress;

	private final UpdateListener listener = new UpdateListener() {
		public void onUpdateNeeded() { needed++; }
		public void onProgress(int index) { progress = index; }
		public void onApkReady(String apk) { }
	};

	@After
	public void tearDown() {
		ScoreServer.stop();
	}

	@Test
	public void packsLandUnderTheRootAndTheProgressSpansRuns() throws Exception {
		ScoreServer server = ScoreServer.start();
		server.trustClients();
		server.resources.put("sound/a.mp3", new byte[] {1, 2, 3});
		// A pack whose path climbs out of the root. The test checks that nothing lands beside the
		// root.
		server.resources.put("../outside.bin", new byte[] {9});
		server.resources.put("sound/b.mp3", new byte[] {4, 5});
		File root = new File(AppGlobals.getScaleDir(RuntimeEnvironment.getApplication()));

		// The check runs in the background, so poll for up to 25 seconds (500 × 50 ms).
		ResourceUpdater.checkUpdate("1.0.0.5", listener, 3, "sn1");
		for (int i = 0; i < 500 && needed == 0; i++) Thread.sleep(50);
		assertEquals(1, needed);
		ResourceUpdater.downloadResources("1.0.0.5", listener, 3, "sn1");
		for (int i = 0; i < 500 && progress < 3; i++) Thread.sleep(50);
		// Progress counts all three listed packs, including the one that is not written.
		assertEquals(3, progress);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(root, "sound/a.mp3").toPath()));
		assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File(root, "sound/b.mp3").toPath()));
		assertFalse(new File(root.getParentFile(), "outside.bin").exists());

		// Once the download is complete the same version needs nothing, so needed must stay at 1.
		// A fixed half-second wait gives a stray callback time to show up.
		ResourceUpdater.checkUpdate("1.0.0.5", listener, 3, "sn1");
		Thread.sleep(500);
		assertEquals(1, needed);
	}

	@Test
	public void aDownloadThatGetsNowhereEndsAndTheNextCheckOffersItAgain() throws Exception {
		ScoreServer server = ScoreServer.start();
		server.trustClients();
		server.resources.put("sound/c.mp3", new byte[] {7});
		AppGlobals.getScaleDir(RuntimeEnvironment.getApplication());
		ResourceUpdater.checkUpdate("2.0.0.5", listener, 3, "sn1");
		for (int i = 0; i < 500 && needed == 0; i++) Thread.sleep(50);
		assertEquals(1, needed);

		// the server now fails every pack: the download and any retry it starts run in this group
		server.resources.clear();
		// Threads a thread starts join its group by default. Running the download in its own group
		// therefore lets the test wait until it and any retry threads have ended.
		ThreadGroup download = new ThreadGroup("download");
		new Thread(download, () -> ResourceUpdater.downloadResources("2.0.0.5", listener, 3, "sn1")).start();
		for (int i = 0; i < 500 && download.activeCount() > 0; i++) Thread.sleep(50);
		assertEquals(0, download.activeCount());
		// The flag is expected to be cleared once the failing download gives up.
		assertFalse(ResourceUpdater.downloading);

		server.resources.put("sound/c.mp3", new byte[] {7});
		// With the pack served again, the next check must report an update a second time.
		ResourceUpdater.checkUpdate("2.0.0.5", listener, 3, "sn1");
		for (int i = 0; i < 500 && needed == 1; i++) Thread.sleep(50);
		assertEquals(2, needed);
	}
}
