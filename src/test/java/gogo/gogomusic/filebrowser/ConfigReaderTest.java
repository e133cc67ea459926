/*
 * Reads the app's real assets through ConfigReader, and checks that AppConfig.loadConfig fills its
 * static settings from them, using a temporary folder as the directory argument.
 */
package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import gogo.gogomusic.pitch.AppConfig;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens load the program's settings from the assets through ConfigReader. */
@RunWith(RobolectricTestRunner.class)
public class ConfigReaderTest {
	/**
	 * The folder is created before each test and deleted after it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void settingsComeFromTheUriAsset() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ConfigReader reader = new ConfigReader(context.getAssets());
		// The assets hold no "oem/sp" element, and after loading, oemEdition is false.
		assertFalse(reader.hasElement("oem/sp"));

		AppConfig.loadConfig(reader, folder.getRoot());

		assertEquals("http://127.0.0.1:8080/app/forum", AppConfig.serverUrl);
		assertEquals("local", AppConfig.pianoKeys[7]);
		assertEquals("本地", AppConfig.pianoNames[7]);
		assertFalse(AppConfig.oemEdition);
		assertTrue(AppConfig.initialized);
	}
}
