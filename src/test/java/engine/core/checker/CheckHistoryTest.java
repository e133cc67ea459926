package engine.core.checker;

import static org.junit.Assert.*;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.AudioChunk;
import gogo.gogomusic.pitch.PitchAnalyzer;
import java.io.File;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Check history: a run's microphone take goes to history/check and is read back by running time. */
@RunWith(RobolectricTestRunner.class)
public class CheckHistoryTest {

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
		PitchAnalyzer.lastTimeMillis = 0;
	}

	@Test
	public void aTakeIsCapturedAndReadBack() throws Exception {
		AppGlobals.getScaleDir(RuntimeEnvironment.getApplication());
		new File(AppGlobals.getRootPath(), "history").mkdirs();
		// the microphone hears a steady pattern
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) data[offset + i] = (byte) (i % 7 + 1);
				return size;
			}
		});
		// as PlayManager does: a new BasicChecker, cleared, begun once the run's clock starts, ended
		BasicChecker checker = new BasicChecker();
		checker.reset();
		PitchAnalyzer.lastTimeMillis = System.currentTimeMillis();
		checker.onBegin();
		Thread.sleep(1000);
		checker.onEnd();

		File dir = new File(AppGlobals.getRootPath(), "history/check");
		assertTrue(new File(dir, "index.ssc").exists());
		assertTrue(new File(dir, "1.ssc").exists()); // more than one file of 50 chunks
		Vector<AudioChunk> take = checker.readChunks(0, Integer.MAX_VALUE);
		assertTrue("" + take.size(), take.size() > 50);
		int last = -1;
		for (AudioChunk chunk : take) {
			assertTrue(chunk.data.length > 0);
			assertEquals(1, chunk.data[0]);
			assertEquals(3, chunk.data[2]);
			assertTrue(chunk.offset >= last); // in running time order
			last = chunk.offset;
		}
		// a span inside the run gives only its chunks
		int middle = take.get(take.size() / 2).offset;
		for (AudioChunk chunk : checker.readChunks(middle, middle + 100))
			assertTrue(chunk.offset >= middle && chunk.offset < middle + 100);
	}
}
