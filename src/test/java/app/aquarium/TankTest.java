/*
 * Runs timed tank behaviour under Robolectric from seeded saves. The tests cover vitality loss at
 * two difficulties, removal of a dead fish with its file and the saved count, blinking of weak
 * fish next to a hunger hint, art reload after a surface resize, and rising bubbles. Each test
 * waits on conditions or frames rather than fixed sleeps. The last one swaps GameLoop.random for a
 * fixed one and restores it afterwards.
 */
package app.aquarium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gogo.gogomusic.pets.android.FileUtils;
import gogo.gogomusic.pets.android.GameScreen;
import gogo.gogomusic.pets.android.GameTest;
import gogo.gogomusic.pets.android.Player;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameScreen.class)
public class TankTest extends GameTest {
    @Test
    public void fishAgeByDifficultyAndTheDeadAreMourned() throws Exception {
        // high difficulty: one vitality point every 8 minutes
        Player.saveGame(2, 100, new int[]{0, 100, 1}, new int[]{1, 5, 2});
        player = Player.play();
        // The game's save folder, where the dead fish's file and the data file are read.
        File dir = new File(player.activity.getFilesDir(), "smartscale/aquarium");
        // A 4-byte file for fish 2; the test expects it to be deleted once that fish (vitality 5)
        // dies.
        FileUtils.writeBytes(new File(dir, "fish_snd_2.dat"), new byte[4]);
        player.await(() -> GameLoop.getMainScene().getFishCount() == 1);
        PetFish fish = GameLoop.getMainScene().getFishes().get(0);
        // At one point per 8 minutes, 12 points lost is 96 minutes of ageing.
        assertEquals(100 - 12, fish.getVitality());
        assertEquals(100, fish.getAge(), 1);
        assertFalse(new File(dir, "fish_snd_2.dat").exists());
        player.waitFrames(2);
        assertTrue(player.shows(HintPanel.lossMessages[0]));
        DataInputStream saved = new DataInputStream(new FileInputStream(new File(dir, "data")));
        // Skips 6 + 4 + 28 = 38 bytes to the int that should read 1 after the one death.
        saved.skipBytes(6 + 4 + 7 * 4);
        assertEquals(1, saved.readInt());
        saved.close();
        player.quit();

        // low difficulty: every 30 minutes
        Player.saveGame(0, 100, new int[]{0, 100, 1});
        player = Player.play();
        // Waits until ageing has run at least once.
        player.await(() -> GameLoop.getMainScene().getFishes().get(0).getAge() > 0);
        // At one point per 30 minutes, 3 points lost is 90 minutes.
        assertEquals(100 - 3, GameLoop.getMainScene().getFishes().get(0).getVitality());
    }

    @Test
    public void weakFishBlinkAndTheHelperWarnsOfHunger() throws Exception {
        Player.saveGame(1, 0, new int[]{0, 10, 1}, new int[]{1, 100, 2});
        player = Player.play();
        assertTrue(player.shows(HintPanel.hungryMessages[0]));
        boolean both = false, one = false;
        // Over 12 frames, the weak fish (vitality 10) must be drawn on some frames and left out on
        // others, so both 2 and 1 fish are seen drawn.
        for (int i = 0; i < 12; i++) {
            player.waitFrames(1);
            both |= player.fishDrawn == 2;
            one |= player.fishDrawn == 1;
        }
        assertTrue(both && one);
    }

    @Test
    public void theTankReloadsItsArtWhenTheSurfaceResizes() throws Exception {
        Player.saveGame(1, 0);
        player = Player.play();
        // Samples the wide view2 art before the resize.
        int wideTop = player.pixelOf("scene/view2/tank01_top.png", 5, 30);
        assertEquals(wideTop, player.pixel(5, 30));
        ((GameScreen.Holder) player.surface().getHolder()).resize(640, 480);
        // Waits for the style to take the new width, then two frames, so the new art has been
        // drawn.
        player.await(() -> GameLoop.getMainScene().getStyle().getWidth() == 640);
        player.waitFrames(2);
        // After the resize to 640 by 480, the view1 art is shown instead.
        assertEquals(player.pixelOf("scene/view1/tank01_top.png", 5, 10), player.pixel(5, 10));
        assertTrue(wideTop != player.pixel(5, 30));
    }

    @Test
    public void bubblesRiseFromTheBottom() throws Exception {
        Player.saveGame(1, 0);
        player = Player.play();
        int bubble = player.pixelOf("scene/1.png", 4, 4);
        assertTrue(bubble != player.pixel(4, GameScreen.H - 50));
        // Kept so the finally block can restore the shared generator for later tests.
        java.util.Random before = GameLoop.random;
        // a chance that always comes up: a bubble each frame at the left edge
        GameLoop.random = new java.util.Random() {
            @Override
            public int nextInt() {
                return 0;
            }
        };
        try {
            // Passes once the pixel 50 above the bottom at x 4 matches the bubble image.
            player.await(() -> player.pixel(4, GameScreen.H - 50) == bubble);
        } finally {
            GameLoop.random = before;
        }
    }
}
