/*
 * Drives the game under Robolectric, with GameScreen as shadow, by tapping screen coordinates
 * through Player and checking shown text and pixels. The first test changes settings in a panel,
 * quits, overwrites the static fields and starts again, so that only a reload can bring the chosen
 * values back. The second test compares the help image under a fixed point with the pixels of the
 * page images, to follow the carousel.
 */
package app.aquarium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gogo.gogomusic.pets.android.GameScreen;
import gogo.gogomusic.pets.android.GameTest;
import gogo.gogomusic.pets.android.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameScreen.class)
public class PanelsTest extends GameTest {
    @Test
    public void settingsAreSavedAtOnceAndLoadedNextTime() throws Exception {
        player = Player.play();
        GameProgress icon = GameLoop.getAquariumScene();
        // 28 pixels right and down from the icon's origin puts the tap inside its area rather than
        // on its edge.
        player.tap(icon.getX() + 28, icon.getY() + 28);
        assertTrue(player.shows("游戏难度"));
        player.tapText("高");
        player.tapText("关闭");
        player.tapText("是");
        assertTrue(player.shows("年龄0小时"));
        // the panel's close mark, top right of the centred 300-wide panel
        player.tap((GameScreen.W - 300) / 2 + 245 + 24, (GameScreen.H - 300) / 2 + 10 + 24);
        assertFalse(player.shows("游戏难度"));
        player.quit();

        // These are set to the opposite of what the panel chose, so the asserts below can only
        // pass if the values are loaded from storage.
        GameProgress.multiplier = 1;
        GameProgress.soundEnabled = true;
        GameProgress.tutorialDone = false;
        player = Player.play();
        assertEquals(2, GameProgress.multiplier);
        assertFalse(GameProgress.soundEnabled);
        assertTrue(GameProgress.tutorialDone);
        // Puts the defaults back so that later tests start from them.
        GameProgress.soundEnabled = true;
        GameProgress.tutorialDone = false;
        GameProgress.multiplier = 1;
    }

    @Test
    public void helpCarouselTurnsItsPagesAndClosesAtItsCorner() throws Exception {
        player = Player.play();
        // x and y are the top-left corner of the 336 by 270 panel, centred on screen.
        int x = (GameScreen.W - 336) / 2, y = (GameScreen.H - 270) / 2;
        // This taps 78 from the right edge and 68 from the bottom, which opens the help panel.
        player.tap(GameScreen.W - 50 - 28, GameScreen.H - 40 - 28);
        assertEquals(player.pixelOf("help/help1.png", 100, 100), player.pixel(x + 100, y + 100));
        // A tap 25 in from the panel's right edge, at half its height (135 of 270), turns to page
        // 2.
        player.tap(x + 336 - 25, y + 135);
        int page2 = player.pixelOf("help/help2.png", 100, 100);
        assertEquals(page2, player.pixel(x + 100, y + 100));
        // A tap 20 in from the top-right corner closes the panel, so the sample point no longer
        // shows page 2.
        player.tap(x + 336 - 20, y + 20);
        assertTrue(page2 != player.pixel(x + 100, y + 100));
    }
}
