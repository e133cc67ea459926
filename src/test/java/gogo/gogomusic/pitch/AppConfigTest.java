/*
 * Robolectric test that loads the app configuration from two files and checks the static fields
 * parsed from them. It writes a history config XML at the path ConfigReader reports and a midi
 * version file in a temporary folder, then calls AppConfig.loadConfig. The server URL and piano
 * keys come from a bundled uri asset instead. The second test reads that asset's feature list
 * through FeatureSupport. Both classes keep their results in static fields, which persist across
 * tests in the same run.
 */
package gogo.gogomusic.pitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.filebrowser.ConfigReader;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    /**
     * Makes the parent folders first so the write also works when the data folder is new, and
     * writes the text as UTF-8.
     */
    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void readsTheHistoryConfigThenTheUriAsset() throws Exception {
        AppGlobals.getScaleDir(RuntimeEnvironment.getApplication()); // the start picks the data folder
        ConfigReader reader = new ConfigReader(RuntimeEnvironment.getApplication().getAssets());
        File config = new File(reader.getFilePath());
        // The halt value is hexadecimal: 1F is 31, the value checked below.
        write(config, "<config><cpu number=\"4\" speed=\"2000\"/>"
                + "<command name=\"halt\" value=\"1F\"/><plugin name=\"freqgen\" status=\"enable\"/></config>");
        File midiDir = Files.createTempDirectory("midi").toFile();
        // The ssmidi file holds the version as text, so "2" becomes midiVersion 2.
        write(new File(midiDir, "ssmidi"), "2");

        AppConfig.loadConfig(reader, midiDir);

        assertEquals(4, AppConfig.cpuCores);
        assertEquals(2000, AppConfig.cpuSpeed);
        assertEquals(31, AppConfig.haltCode);
        assertTrue(AppConfig.freqGenEnabled);
        assertEquals("http://127.0.0.1:8080/app/forum", AppConfig.serverUrl); // config/uri.xml
        assertEquals("local", AppConfig.pianoKeys[7]);
        assertEquals(2, AppConfig.midiVersion);
        assertTrue(AppConfig.midiScanEnabled && AppConfig.initialized);
        // Deletes the written config so it does not reach later tests that read the same path.
        config.delete();
    }

    @Test
    public void featuresAreTheOnesTheUriAssetLists() {
        FeatureSupport.init(new ConfigReader(RuntimeEnvironment.getApplication().getAssets()));
        assertTrue(FeatureSupport.isSupported(1) && FeatureSupport.isEnabled(3));
        assertFalse(FeatureSupport.isSupported(4));
    }
}
