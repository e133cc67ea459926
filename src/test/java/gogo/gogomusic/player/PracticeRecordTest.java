package gogo.gogomusic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevex.ring.R;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A practice run is kept in the score's index (as the result dialog writes it) and the song info
 * dialog shows the best run and the history from it; the tempo set for the score is kept too.
 */
@RunWith(RobolectricTestRunner.class)
public class PracticeRecordTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void runKeptInTheScoreIndexShowsInSongInfo() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File song = folder.newFile("song.ss");

		ScoreIndexFile export = new ScoreIndexFile(song.getPath(), context);
		ScoreIndexFile.Entry rec = export.newEntry("2026-12-16 10:00:00", 85, 12, 2, 3, 40);
		export.setLastPlayed(rec);
		export.addEntry(rec);
		export.extra = 96;
		export.save();
		assertTrue(new File(folder.getRoot(), "flag").isDirectory());
		assertEquals(96, new ScoreIndexFile(song.getPath(), context).extra);

		SongInfoDialog info = new SongInfoDialog(context, "t", "a", "b", "g", "song.ss", song.getPath());
		String coins = ((TextView) info.findViewById(R.id.ssinfo9)).getText().toString();
		assertTrue(coins, coins.contains("12") && coins.contains("85"));
		info.showHistoryList();
		ListView list = info.findViewById(R.id.ssinfoListView1);
		assertEquals(1, list.getAdapter().getCount());
		Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals("85", row.get("score"));
		assertEquals("12", row.get("gold"));
		assertEquals("40", row.get("right"));
		assertEquals("3", row.get("error"));
	}
}
