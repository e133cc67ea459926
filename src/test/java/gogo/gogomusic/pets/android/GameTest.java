package gogo.gogomusic.pets.android;

import org.junit.After;

/** The game a test plays, quit after each test. */
public abstract class GameTest {
    protected Player player;

    @After
    public void quit() {
        if (player != null) {
            player.quit();
        }
    }
}
