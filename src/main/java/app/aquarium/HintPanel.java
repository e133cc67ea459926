/*
 * A helper sprite with a speech box. showMessage sets the lines and a countdown, which update()
 * decrements each tick until the message clears. While idle, update() warns when at least half the
 * fish are weak. Otherwise it occasionally picks a random buying tip. Tapping the sprite clears
 * the message and opens the shop screen.
 */
package app.aquarium;

public class HintPanel extends ImageSprite implements TouchListener {
    private String[] messageLines;
    /**
     * Ticks left for the current message. 300 lasts about 30 s at GameLoop's 100 ms tick.
     */
    private int displayTimer;

    @Override
    public void onTouch(int x, int y) {
        if (!this.contains(x, y)) {
            return;
        }
        // The current message is dismissed before the shop screen opens.
        messageLines = null;
        displayTimer = 0;
        AquariumShopScreen dialog = new AquariumShopScreen();
        dialog.enter();
    }

    public void showMessage(String[] msg) {
        this.messageLines = msg;
        this.displayTimer = 300;
    }

    public static final String[] playTips = {
        "小主人好，您可以通过弹琴得到很多积分。",
        "等您有了足够积分请来找我哦！",
        "把我们的水族馆装扮得更加漂亮丰富！"
    };

    public static final String[] rewardMessages = {
        "恭喜您，小主人！通过您的努力，",
        "我们的水族馆里面又多了一条",
        "漂亮的鱼儿！继续加油哦！"
    };
    public static final String[] lossMessages = {
        "小主人，真遗憾！由于照顾不善，",
        "我们水族馆的一条小鱼儿丧命了！",
        "加油了，不要让悲剧再次发生了。"
    };
    public static final String[] hungryMessages = {
        "小主人，好像很多鱼儿都饥饿了。",
        "赶紧给它们补充点食物吧！",
        "不然它们会饿死的！"
    };
    /**
     * Update() picks these at random while no message shows.
     */
    public static final String[][] buyTips = {
            {"温馨小提示，买食物需要不少金币哦，",
            "不同类小鱼需要的食物不一样！",
            "为了养活小鱼，努力弹琴哦！"},
            {"温馨小提示，要买越高级的小鱼，",
            "就需要更多的金币。",
            "那时候您一定是钢琴高手了吧？"},
            {"温馨小提示，如果水族馆没法容纳下",
                    "小鱼了，请不要着急。多练习赚取",
                    "金币更换环境就可以容纳更多鱼儿。"},
            {"温馨小提示，第一次点击小鱼就可以",
                    "学习说一句话，学会了就不会忘记。",
                    "请想好了再教小鱼说话哦！"},
            {"温馨小提示，每种小鱼说话的语调和",
                    "速度都不一样哦，所以想要聆听各种",
                    "小鱼的声音的话就抓紧练习吧！"}};

    public void reset() {
        GameLoop.imageLoader.loadSprites(3, this);
        layout();
        this.displayTimer = 0;
    }

    public void layout() {
        // Screens wider than 1100 px (and not taller than 900) shift it 30 px right. Heights
        // between 601 and 900 sit 20 px lower.
        setX(GameLoop.edgeMargin >>> 1);
        if (GameLoop.screenHeight > 900) {
            setY(GameLoop.screenHeight - getHeight() - GameLoop.edgeMargin - 100);
        } else if (GameLoop.screenWidth > 1100) {
            setY(GameLoop.screenHeight - getHeight() - GameLoop.edgeMargin / 2);
            setX((GameLoop.edgeMargin >>> 1) + 30);
        } else {
            setY(GameLoop.screenHeight - getHeight() - GameLoop.edgeMargin - (GameLoop.screenHeight > 600 ? -20 : 0));
        }
    }

    public void update() {
        // The message is cleared only once the timer goes below zero, so 300 keeps it for 301
        // updates.
        if (messageLines != null) {
            displayTimer--;
            if (displayTimer < 0) {
                messageLines = null;
            }
        } else {
            int total = GameLoop.getMainScene().getFishCount();
            java.util.Vector<PetFish> fishes = GameLoop.getMainScene().getFishes();
            int hungryCount = 0;
            for (PetFish f : fishes) {
                if (f.isWeak()) {
                    hungryCount++;
                }
            }
            // warn when at least half of the fish are weak, otherwise show a random tip now and then
            if (total > 0 && hungryCount > 0 && hungryCount >= (total >> 1)) {
                showMessage(hungryMessages);
            } else {
                // Roughly a 1 in 300 chance per idle tick.
                if (Math.abs(GameLoop.random.nextInt()) % 300 == 0) {
                    int idx = Math.abs(GameLoop.random.nextInt()) % buyTips.length;
                    showMessage(buyTips[idx]);
                }
            }
        }
    }

    @Override
    public void draw() {
        super.draw();
        if (this.messageLines == null) {
            return;
        }
        // The 250x80 box sits 80 px right of and 40 px above the sprite's corner, with four 3 px
        // border strips.
        int boxX = getX() + 80;
        int boxY = getY() - 40;
        int boxW = 250;
        int boxH = 80;
        Graphics g = GameLoop.graphics;
        g.setColor(0x96d2b9);
        g.drawRect(boxX, boxY, boxW, boxH);
        g.setColor(0x2a6d80);
        g.drawRect(boxX, boxY, boxW, 3);
        g.drawRect(boxX, boxY + boxH - 3, boxW, 3);
        g.drawRect(boxX, boxY, 3, boxH);
        g.drawRect(boxX + boxW - 3, boxY, 3, boxH);
        g.setColor(0xf9f7bc);
        for (int i = 0; i < this.messageLines.length; i++) {
            // Lines are 20 px apart from 7 px below the top, so three lines land at 7, 27 and 47.
            int lineY = boxY + 7 + i * 20;
            g.drawShadowText(this.messageLines[i], boxX + 10, lineY);
        }
    }
}
