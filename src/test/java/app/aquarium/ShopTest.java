/*
 * Each test seeds a saved game with Player.saveGame, starts the game, opens the shop and taps rows
 * and cards at fixed offsets from the shop's corner. Purchases are checked three ways: on screen
 * text, in GameProgress and the main scene, and against the coin balance Player.coins keeps for
 * Player.SERIAL. The helpers must run after Player.play, because they tap through the current
 * player. Tests that change the static multiplier set it back to 1 at the end.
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

/**
 * The shop as the helper man opens it; taps land where the shop lays out its rows and cards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameScreen.class)
public class ShopTest extends GameTest {
    /**
     * SX centres the 400-wide shop horizontally; the top is fixed at 80.
     */
    private static final int SX = (GameScreen.W - 400) / 2, SY = 80;
    private void openShop() {
        HintPanel man = GameLoop.getHintScene();
        player.tap(man.getX() + 35, man.getY() + 55);
    }

    /** Taps item i of row 0 (grades), 1 (food), 2 (scenes) or 3 (medals). */
    private void tapRow(int row, int i) {
        // Row 2, item 1 traces to x = SX + 24 + 91 + 30 = SX + 145 and y = SY + 102 + 220 + 30 =
        // SY + 352. Row 3 starts 5 further left.
        player.tap(SX + 24 - (row == 3 ? 5 : 0) + i * 91 + 30, SY + 102 + row * 110 + 30);
    }

    private void closeOrBack() {
        // x = SX + 400 - 40 - 13 + 20 = SX + 367, inside the corner button.
        player.tap(SX + 400 - 40 - 13 + 20, SY + 30);
    }

    private void awaitServerBalance(long local) {
        // Polls until the coin service shows the same balance as the local score.
        player.await(() -> Player.coins.balance(Player.SERIAL) == local);
    }

    @Test
    public void buyingAFishSpendsCoinsAndTheFifthOfASpeciesEarnsAMedal() throws Exception {
        // Four fish of species 0 are already in the tank, so one more purchase makes the fifth of
        // that species.
        Player.saveGame(1, 0, new int[]{0, 100, 1}, new int[]{0, 100, 2}, new int[]{0, 100, 3},
                new int[]{0, 100, 4});
        player = Player.play();
        openShop();
        long coins = GameProgress.getScore(false);
        assertEquals(Player.coins.balance(Player.SERIAL), coins);
        tapRow(0, 0);
        assertTrue(player.shows("请选择要购买的初级鱼儿(1/"));
        // Taps the first fish card of the selection page.
        player.tap(SX + 28 + 50, SY + 85 + 50);
        assertTrue(player.shows("是否确定购买 天使鱼1号"));
        player.tapCheck();
        assertEquals(5, GameLoop.getMainScene().getFishCount());
        assertEquals(coins - 100000, GameProgress.getScore(false));
        awaitServerBalance(coins - 100000);
        assertTrue(player.shows("成功饲养了 5 条天使鱼1号"));
        // The fifth fish of a species brings the first reward message and, as checked below, one
        // medal.
        assertTrue(player.shows(HintPanel.rewardMessages[0]));
        player.tapCross();

        closeOrBack();
        tapRow(3, 0);
        assertTrue(player.shows("您当前获得的1级勋章"));
        assertEquals(1, GameProgress.awards.size());
    }

    @Test
    public void aFullTankOrTooFewCoinsRefuseThePurchase() throws Exception {
        // Ten fish of species 10 to 19 fill the tank, so the next purchase must be refused.
        int[][] ten = new int[10][];
        for (int i = 0; i < 10; i++) {
            ten[i] = new int[]{10 + i, 100, i + 1};
        }
        Player.saveGame(1, 0, ten);
        player = Player.play();
        openShop();
        long coins = GameProgress.getScore(false);
        tapRow(0, 0);
        player.tap(SX + 28 + 50, SY + 85 + 50);
        player.tapCheck();
        assertTrue(player.shows("目前的环境最多只能"));
        // The count stays at 10, and the asserts further down show the coins unchanged.
        assertEquals(10, GameLoop.getMainScene().getFishCount());
        player.tapCross();
        closeOrBack();

        // the previous page of the scenes row wraps to the last page, which ends with scene 15
        player.tap(SX + 18, SY + 322 + 37);
        tapRow(2, 2);
        assertTrue(player.shows("是否确定购买 海之纪念"));
        player.tapCheck();
        assertTrue(player.shows("小主人您的金币暂时不够"));
        // Scene 15 is index 14; it stays locked because the purchase failed.
        assertFalse(GameProgress.unlocked[14]);
        assertEquals(coins, GameProgress.getScore(false));
    }

    @Test
    public void foodRaisesTheVitalityOfItsGradeOnly() throws Exception {
        // Finds the index of the first species whose grade is 2, whatever the catalog order.
        int grade2 = 0;
        while (PetFish.species[grade2].getGrade() != 2) {
            grade2++;
        }
        Player.saveGame(1, 0, new int[]{0, 40, 1}, new int[]{1, 40, 2}, new int[]{grade2, 40, 3});
        player = Player.play();
        openShop();
        long coins = GameProgress.getScore(false);
        tapRow(1, 0);
        assertTrue(player.shows("是否确定购买 量产鱼食1"));
        player.tapCheck();
        // The first two fish start at 40 and end at 90 after one food item; the grade-2 fish keeps
        // its 40.
        assertEquals(90, GameLoop.getMainScene().getFishes().get(0).getVitality());
        assertEquals(90, GameLoop.getMainScene().getFishes().get(1).getVitality());
        assertEquals(40, GameLoop.getMainScene().getFishes().get(2).getVitality());
        assertEquals(coins - 10000, GameProgress.getScore(false));
        awaitServerBalance(coins - 10000);
    }

    @Test
    public void aSceneIsBoughtThenSwitchedBackAndTheCoinIconTellsTheBalance() throws Exception {
        Player.saveGame(1, 0, new int[]{0, 100, 1});
        player = Player.play();
        openShop();
        long coins = GameProgress.getScore(false);
        // Buying scene item 1 for 2000000 coins switches the tank to level 2 and unlocks index 1.
        tapRow(2, 1);
        assertTrue(player.shows("是否确定购买 海底遗迹"));
        player.tapCheck();
        assertEquals(2, GameLoop.getMainScene().getStyle().getLevelId());
        assertTrue(GameProgress.unlocked[1]);
        assertEquals(coins - 2000000, GameProgress.getScore(false));
        awaitServerBalance(coins - 2000000);

        // Picking the owned scene only asks to switch, and the level goes back to 1.
        tapRow(2, 0);
        assertTrue(player.shows("您已经拥有了 蓝色世界 场景"));
        player.tapCheck();
        assertEquals(1, GameLoop.getMainScene().getStyle().getLevelId());

        // A tap at SX + 33, SY + 40 hits the coin icon, which states the balance after the
        // purchase.
        player.tap(SX + 13 + 20, SY + 20 + 20);
        assertTrue(player.shows("您当前拥有金币" + (coins - 2000000) + ","));
        assertTrue(player.shows("金币可以通过“灵机便携琴谱”"));
    }

    @Test
    public void foodAndScenesAtHighDifficultyCostTheirCatalogPrice() throws Exception {
        GameProgress.multiplier = 1;
        // Both prices come from the catalogs, so the test holds whatever those values are.
        int food = FishFood.FOOD_ITEMS[0].getValue();
        int scene = SeaZone.ZONES[1].getReward();
        Player.saveGame(2, 0, new int[]{0, 40, 1});
        player = Player.play();
        openShop();
        long coins = GameProgress.getScore(false);
        tapRow(1, 0);
        assertTrue(player.shows("需要使用 " + food + " 金币"));
        player.tapCheck();
        assertEquals(coins - food, GameProgress.getScore(false));
        tapRow(2, 1);
        assertTrue(player.shows("需要使用 " + scene + " 金币"));
        player.tapCheck();
        assertEquals(coins - food - scene, GameProgress.getScore(false));
        GameProgress.multiplier = 1;
    }
}
