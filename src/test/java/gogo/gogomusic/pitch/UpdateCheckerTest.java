/*
 * Checks UpdateChecker's saved news in a temporary folder. needsUpdate stays true until the same
 * text is saved and records the asked text in lastNews. A saved dotted version is compared with
 * the app's build instead.
 */
package gogo.gogomusic.pitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class UpdateCheckerTest {
    @Test
    public void newsShowsUntilSavedOrVersionIsCurrent() throws Exception {
        File dir = Files.createTempDirectory("news").toFile();
        String path = dir.getPath();
        // no saved news yet: show it
        assertTrue(UpdateChecker.needsUpdate(path, "new songs"));
        UpdateChecker.saveNews(path, "new songs");
        assertFalse(UpdateChecker.needsUpdate(path, "new songs"));
        assertTrue(UpdateChecker.needsUpdate(path, "other news"));
        assertEquals("other news", UpdateChecker.lastNews);
        // a dotted version is packed by nibbles and compared with build 6419 (1.9.1.3)
        UpdateChecker.saveNews(path, "1.9.1.2");
        assertTrue(UpdateChecker.needsUpdate(path, "x"));
        UpdateChecker.saveNews(path, "1.9.1.3");
        assertFalse(UpdateChecker.needsUpdate(path, "x"));
        // versionBuild holds the last field of the saved version, 3.
        assertEquals(3, UpdateChecker.versionBuild);
    }
}
