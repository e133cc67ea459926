/*
 * Runs the aquarium shop panel, a CoinBar subclass with three views chosen by tabState: 0 shows
 * four PagedGrid rows (tank grades, food, scenes, medals) over background slots, 1 shows the fish
 * cards of one grade, and 2 shows the medal cards of one grade. enter builds the menu through
 * register and makes this screen the coin bar's press listener, so touches arrive in onPress and
 * back-button hits in onBack. Picking a grade or a medal releases the menu grids and builds the
 * card grids. Picking food, a scene or a fish card opens a PopupDialog and records purchaseMode
 * and pendingItem, and the dialog's onCancel callback then carries out that purchase. onBack
 * releases the card grids and rebuilds the menu, or from the menu releases the whole screen.
 */
package app.aquarium;

import gogo.gogomusic.pitch.Box;

public class AquariumShopScreen extends CoinBar implements PressListener, Drawable2, ItemClickListener, DialogListener {
    /**
     * Codes stored in purchaseMode when a dialog opens; onCancel dispatches on them, so each must
     * stay distinct.
     */
    private static final int ACTION_BUY_FISH = 1;        // 购买鱼儿
    private static final int ACTION_SWITCH_SCENE = 13;   // 更换已拥有的场景
    private static final int ACTION_BUY_SCENE = 3;       // 购买场景
    private static final int ACTION_BUY_FOOD = 2;        // 购买鱼食
    private PagedGrid tankTab;                     // 鱼儿等级标签
    private PagedGrid fishTab;                     // 鱼食标签
    private PagedGrid sceneTab;                    // 场景标签
    private PagedGrid medalTab;                    // 奖牌标签
    private PagedGrid[] fishCards;                 // 鱼卡片数组
    private PagedGrid[] sceneCards;                // 勋章卡片数组
    private ImageSprite[] tankSlots;               // 标签背景图数组
    private ImageSprite titleIcon;                 // 标题图标
    /**
     * Holds one of the ACTION_ constants, set in onItemPicked and read by onCancel.
     */
    private int purchaseMode;                      // 购买模式
    /**
     * Holds a FishSlot, FishFood or SeaZone to match purchaseMode; onCancel casts it by that mode,
     * so the two are always set together.
     */
    private Widget pendingItem;                    // 待处理物品
    /**
     * Zero-based grade index into fishCards or sceneCards; the grade shown to the user is
     * selectedIndex + 1.
     */
    private int selectedIndex;                     // 选中的索引
    /**
     * 0 for the menu, 1 for fish cards, 2 for medal cards; draw, onPress and onBack all branch on
     * it.
     */
    private int tabState;                          // 标签状态

    /**
     * Refuses a scene whose capacity (getInterval) is below the current fish count, while an equal
     * count passes: capacity 10 accepts 10 fish and refuses 11. The listener is cleared first so
     * this notice is not tied to this screen's callbacks.
     */
    private boolean canAffordScene(BubbleLevel bubble) {
        if (bubble.getInterval() < GameLoop.getMainScene().getFishCount()) {
            PopupDialog.setListener(null);
            PopupDialog.show(new String[]{
                    "该环境容纳不下",
                    "您现在的鱼儿总数！",
                    "所以无法更换成功"
            }, null);
            return false;
        }
        return true;
    }

    /**
     * Passes when the score from getScore(true) covers the price, including an equal amount;
     * otherwise it shows a notice with no listener. onCancel uses it for fish, food and scene
     * prices alike.
     */
    private boolean canAffordFish(int price) {
        if (price > GameProgress.getScore(true)) {
            PopupDialog.setListener(null);
            PopupDialog.show(new String[]{
                    "小主人您的金币暂时不够",
                    "请抓紧练习赢取金币",
                    "欢迎下次来购买"
            }, null);
            return false;
        }
        return true;
    }

    public AquariumShopScreen() {
        this.tabState = 0;
    }

    @Override
    public void release() {
        super.release();
        if (this.titleIcon != null) {
            this.titleIcon.release();
            this.titleIcon = null;
        }
        if (this.tankSlots != null) {
            for (int i = 0; i < this.tankSlots.length; i++) {
                this.tankSlots[i].release();
            }
            this.tankSlots = null;
        }
        // Views 1 and 2 have released the tabs.
        if (this.tankTab != null) {
            this.tankTab.release();
            this.fishTab.release();
            this.sceneTab.release();
            this.medalTab.release();
        }
    }

    @Override
    public void onItemPicked(int index, Widget item, PagedGrid grid) {
        // Fish card grids are matched by identity first; a pick from one of them opens a purchase
        // dialog for that FishSlot, with this screen as listener.
        if (this.fishCards != null) {
            for (int i = 0; i < this.fishCards.length; i++) {
                if (this.fishCards[i] == grid) {
                    FishSlot slot = (FishSlot) item;
                    this.pendingItem = slot;
                    PopupDialog.show(new String[]{
                            "是否确定购买 " + slot.getFish().getName(),
                            "该鱼儿属于 " + PetFish.gradeName(slot.getFish().getGrade()) + " 鱼",
                            "需要使用 " + slot.getPrice() + " 金币"
                    }, slot.getIconImage());
                    this.purchaseMode = ACTION_BUY_FISH;
                    PopupDialog.setListener(this);
                    return;
                }
            }
        }
        if (grid == this.medalTab) {
            // A medal pick switches to view 2; index selects one of the four medal card grids, so
            // it must be below 4.
            this.tabState = 2;
            this.selectedIndex = index;
            releaseTabs();
            buildSceneCards();
        } else if (grid == this.tankTab) {
            // On the grade row, the four LevelBadges map index 0..3 to grades 1..4; the menu grids
            // are released before the card grids are built.
            this.tabState = 1;
            this.selectedIndex = index;
            releaseTabs();
            buildFishCards();
        } else if (grid == this.fishTab) {
            FishFood food = (FishFood) item;
            this.pendingItem = item;
            PopupDialog.show(new String[]{
                    "是否确定购买 " + food.getName(),
                    "可" + food.getLevelLabel() + "增加" + PetFish.gradeName(food.getCategory()) + "鱼儿体力",
                    "需要使用 " + food.getValue() + " 金币"
            }, food.getImage());
            this.purchaseMode = ACTION_BUY_FOOD;
            PopupDialog.setListener(this);
        } else if (grid == this.sceneTab) {
            SeaZone zone = (SeaZone) item;
            // The unlock state decides between a switch dialog (ACTION_SWITCH_SCENE) and a
            // purchase dialog (ACTION_BUY_SCENE).
            if (GameLoop.getAquariumScene().isUnlocked(index)) {
                this.purchaseMode = ACTION_SWITCH_SCENE;
                this.pendingItem = item;
                PopupDialog.setListener(this);
                PopupDialog.show(new String[]{
                        "您已经拥有了 " + zone.getName() + " 场景",
                        "是否立即更换成该场景?"
                }, zone.getImage());
            } else {
                this.purchaseMode = ACTION_BUY_SCENE;
                this.pendingItem = item;
                PopupDialog.setListener(this);
                PopupDialog.show(new String[]{
                        "是否确定购买 " + zone.getName(),
                        "可以容纳 " + BubbleLevel.LEVELS[zone.getIndex()].getInterval() + " 条鱼儿",
                        "需要使用 " + zone.getReward() + " 金币"
                }, zone.getSprite());
            }
        }
    }

    /**
     * Sets the background image of menu row i; valid only between enter and release, with i from 0
     * to 3.
     */
    public void setTankLayout(Box box, int i) {
        this.tankSlots[i].setImage(box);
    }

    @Override
    public void draw() {
        // Drawing is skipped while images load and whenever titleIcon is null, that is before
        // enter or after release.
        if (!RenderBase.loading && this.titleIcon != null) {
            setWidth(400);
            setHeight(545);
            // The panel is a fixed 400 by 545 and is centred horizontally: screenWidth 800 gives x
            // = (800 - 400) >> 1 = 200.
            setX((GameLoop.screenWidth - getWidth()) >> 1);

            int screenHeight = GameLoop.screenHeight;
            // The top offset steps with screen height: 1000 gives 200, 800 gives 120, 700 gives
            // 80, and 600 or less gives 20.
            setY(screenHeight > 900 ? 200 : screenHeight > 750 ? 120 : screenHeight > 600 ? 80 : 20);

            super.draw();

            if (this.titleIcon != null && this.titleIcon.image != null) {
                // Subtraction binds tighter than the shift, so this centres the icon: a 200-wide
                // icon gets x + (400 - 200) / 2 = x + 100.
                this.titleIcon.setX(this.x + (getWidth() - this.titleIcon.getWidth() >> 1));
                this.titleIcon.setY(this.y - 3);
                this.titleIcon.draw();
            }

            int state = this.tabState;

            if (state != 1) {
                if (state != 2) {
                    // 绘制标签背景
                    if (this.tankSlots != null) {
                        // The four backgrounds sit 110 px apart from y + 75, that is at 75, 185,
                        // 295 and 405 below the panel top.
                        for (int i = 0; i < this.tankSlots.length; i++) {
                            ImageSprite slot = this.tankSlots[i];
                            slot.setX(this.x + 20);
                            slot.setY(this.y + 75 + (i * 110));
                            slot.draw();
                        }
                    }
                    // 绘制标签
                    this.tankTab.setX(this.x + 24);
                    this.tankTab.setY(this.y + 102);
                    this.tankTab.draw();

                    this.fishTab.setX(this.tankTab.getX());
                    this.fishTab.setY(this.tankTab.getY() + 110);
                    this.fishTab.draw();

                    this.sceneTab.setX(this.tankTab.getX());
                    this.sceneTab.setY(this.fishTab.getY() + 110);
                    this.sceneTab.draw();

                    this.medalTab.setX(this.tankTab.getX() - 5);
                    this.medalTab.setY(this.sceneTab.getY() + 110);
                    this.medalTab.draw();
                } else {
                    // 绘制勋章卡片
                    this.sceneCards[this.selectedIndex].setX(this.x + 23);
                    this.sceneCards[this.selectedIndex].setY(this.y + 75);
                    this.sceneCards[this.selectedIndex].draw();
                    GameLoop.graphics.setColor(2105376);
                    GameLoop.graphics.drawText("您当前获得的" + (this.selectedIndex + 1) + "级勋章", this.x + 118, this.y + 500);
                }
            } else {
                // 绘制鱼卡片
                this.fishCards[this.selectedIndex].setX(this.x + 28);
                this.fishCards[this.selectedIndex].setY(this.y + 85);
                this.fishCards[this.selectedIndex].draw();
                GameLoop.graphics.setColor(2105376);
                // The caption joins the grade name for selectedIndex + 1 with the grid's current
                // page and page count.
                GameLoop.graphics.drawText("请选择要购买的" + PetFish.gradeName(this.selectedIndex + 1) + "鱼儿(" + this.fishCards[this.selectedIndex].currentPage() + "/" + this.fishCards[this.selectedIndex].pageCount() + ")", this.x + 80, this.y + 500);
            }
        }
    }

    @Override
    public void onPress(int x, int y) {
        // In the menu the tabs are touched directly; in the card views only the chosen grade's
        // grid is touched. Back-button hits never arrive here, because CoinBar sends them to
        // onBack.
        PagedGrid grid = null;
        int state = this.tabState;

        if (state != 1) {
            if (state != 2) {
                if (this.tankTab != null) {
                    this.tankTab.onTouch(x, y);
                }
                if (this.fishTab != null) {
                    this.fishTab.onTouch(x, y);
                }
                if (this.sceneTab != null) {
                    this.sceneTab.onTouch(x, y);
                }
                grid = this.medalTab;
                // A null medalTab means the menu grids are gone, so there is nothing left to
                // touch.
                if (grid == null) {
                    return;
                }
            } else {
                grid = this.sceneCards[this.selectedIndex];
            }
        } else {
            grid = this.fishCards[this.selectedIndex];
        }

        grid.onTouch(x, y);
    }

    /**
     * Does nothing; every purchase runs in onCancel instead.
     */
    @Override
    public void onConfirm() {
    }

    public void setTitleLayout(Box box) {
        this.titleIcon.setImage(box);
    }

    @Override
    public void onBack() {
        // From the menu the whole screen is released through hideTabs. From either card view the
        // card grids are freed, tabState returns to 0 and register rebuilds the four menu grids.
        int state = this.tabState;

        if (state != 1) {
            if (state != 2) {
                hideTabs();
                return;
            } else {
                releaseSceneCards();
            }
        } else {
            releaseFishCards();
        }

        this.tabState = 0;
        register();
    }

    @Override
    public void onCancel() {
        // Carries out the action recorded by onItemPicked, casting pendingItem according to
        // purchaseMode.
        int mode = this.purchaseMode;

        if (mode == ACTION_BUY_FISH) {
            FishSlot slot = (FishSlot) this.pendingItem;
            if (canAffordFish(slot.getPrice())) {
                // Checked after affordability and before any charge, so a full tank costs the
                // player nothing.
                if (GameLoop.getMainScene().isFull()) {
                    PopupDialog.setListener(null);
                    PopupDialog.show(new String[]{
                            "目前的环境最多只能",
                            "容纳这么多鱼儿了！",
                            "您可以尝试更换环境"
                    }, null);
                    return;
                }

                // The fish is spawned from its species index; then the price is deducted and a
                // reward hint is shown.
                GameLoop.getMainScene().addFish(PetFish.spawnFromSpecies(slot.getFish().getIndex()));
                GameProgress.deductScore(slot.getPrice());
                GameLoop.getHintScene().showMessage(HintPanel.rewardMessages);
            }
        } else if (mode == ACTION_BUY_FOOD) {
            FishFood food = (FishFood) this.pendingItem;
            if (canAffordFish(food.getValue())) {
                // Food is fed at once rather than stored; then the price is deducted and a throw
                // sound is played.
                food.feed();
                GameProgress.deductScore(food.getValue());
                GameLoop.sound.send("/scene/throw.wav");
            }
        } else if (mode == ACTION_BUY_SCENE) {
            SeaZone zone = (SeaZone) this.pendingItem;
            if (canAffordFish(zone.getReward())) {
                // BubbleLevel.LEVELS is indexed by the zone's own index, not by its position in
                // the grid.
                BubbleLevel bubble = BubbleLevel.LEVELS[zone.getIndex()];
                GameProgress.deductScore(zone.getReward());

                if (canAffordScene(bubble)) {
                    GameLoop.getMainScene().setStyle(bubble);
                }

                zone.release();
            } else {
                return;
            }
            // Reached only when the scene was affordable, because the else branch returns first.
            GameProgress.unlock(zone.getIndex());
        } else if (mode == ACTION_SWITCH_SCENE) {
            SeaZone zone = (SeaZone) this.pendingItem;
            BubbleLevel bubble = BubbleLevel.LEVELS[zone.getIndex()];

            // Does nothing when the chosen scene is already the active style (compared by level
            // id) or cannot hold the current fish.
            if (bubble.getLevelId() == GameLoop.getMainScene().getStyle().getLevelId() || !canAffordScene(bubble)) {
                return;
            }

            GameLoop.getMainScene().setStyle(bubble);
            GameProgress.unlock(zone.getIndex());
        }
    }

    @Override
    public void register() {
        // super.register runs first; four new grids then replace the old references, so any
        // previous grids must already be released.
        super.register();

        this.tankTab = new PagedGrid();
        this.fishTab = new PagedGrid();
        this.sceneTab = new PagedGrid();
        this.medalTab = new PagedGrid();

        for (int i = 0; i < 4; i++) {
            this.tankTab.addItem(new LevelBadge(i + 1));
        }

        // Each menu row is 350 px wide with 75 px cells, so four full cells fit in a row.
        this.tankTab.setCellWidth(75);
        this.tankTab.setCellHeight(75);
        this.tankTab.setWidth(350);
        this.tankTab.setHeight(75);
        // Every menu grid reports its picks to onItemPicked through this listener.
        this.tankTab.setListener(this);

        for (int i = 0; i < FishFood.FOOD_ITEMS.length; i++) {
            this.fishTab.addItem(FishFood.createFromIndex(i));
        }

        this.fishTab.setCellWidth(75);
        this.fishTab.setCellHeight(75);
        this.fishTab.setWidth(350);
        this.fishTab.setHeight(75);
        this.fishTab.setListener(this);

        for (int i = 0; i < SeaZone.ZONES.length; i++) {
            this.sceneTab.addItem(SeaZone.fromIndex(i));
        }

        this.sceneTab.setCellWidth(75);
        this.sceneTab.setCellHeight(75);
        this.sceneTab.setWidth(350);
        this.sceneTab.setHeight(75);
        this.sceneTab.setListener(this);

        for (int i = 0; i < MedalType.MEDALS.length; i++) {
            this.medalTab.addItem(MedalType.fromIndex(i));
        }

        this.medalTab.setCellWidth(75);
        this.medalTab.setCellHeight(75);
        this.medalTab.setWidth(350);
        this.medalTab.setHeight(75);
        this.medalTab.setListener(this);
    }

    public void hideTabs() {
        // Tears down the whole screen, coin bar included, not only the tabs.
        release();
    }

    public void buildSceneCards() {
        // Builds one grid for each grade from 1 to 4; an award with any other grade goes into none
        // of them. No listener is set on these grids.
        this.sceneCards = new PagedGrid[4];

        for (int i = 0; i < this.sceneCards.length; i++) {
            this.sceneCards[i] = new PagedGrid();
            for (FishItemView award : GameProgress.awards) {
                if (award.getFish().getGrade() == i + 1) {
                    this.sceneCards[i].addItem(award);
                }
            }
            // Cells of 116 by 100 in a 350 by 420 grid give three columns and four rows per page.
            this.sceneCards[i].setCellWidth(116);
            this.sceneCards[i].setCellHeight(100);
            this.sceneCards[i].setWidth(350);
            this.sceneCards[i].setHeight(420);
        }
    }

    public void buildFishCards() {
        // Uses the same grouping over PetFish.species; each match gets a new FishSlot, whose price
        // is fixed when it is created.
        this.fishCards = new PagedGrid[4];

        for (int i = 0; i < this.fishCards.length; i++) {
            this.fishCards[i] = new PagedGrid();
            for (int j = 0; j < PetFish.species.length; j++) {
                PetFish fish = PetFish.species[j];
                if (i + 1 == fish.getGrade()) {
                    this.fishCards[i].addItem(new FishSlot(fish));
                }
            }
            // 348 is exactly three 116 px columns, and 400 px of height holds four 100 px rows, so
            // a page shows twelve slots.
            this.fishCards[i].setCellWidth(116);
            this.fishCards[i].setCellHeight(100);
            this.fishCards[i].setWidth(348);
            this.fishCards[i].setHeight(400);
            this.fishCards[i].setListener(this);
        }
    }

    public void releaseSceneCards() {
        // Assumes sceneCards is set; in the shown code only onBack calls this, and only in view 2,
        // where the array exists.
        for (int i = 0; i < this.sceneCards.length; i++) {
            this.sceneCards[i].release();
        }
        this.sceneCards = null;
    }

    public void releaseFishCards() {
        // As with releaseSceneCards, the array must exist, which holds in view 1.
        for (int i = 0; i < this.fishCards.length; i++) {
            this.fishCards[i].release();
        }
        this.fishCards = null;
    }

    public void releaseTabs() {
        // All four are released and nulled together; release relies on this by testing only
        // tankTab.
        this.tankTab.release();
        this.fishTab.release();
        this.sceneTab.release();
        this.medalTab.release();
        this.tankTab = null;
        this.fishTab = null;
        this.sceneTab = null;
        this.medalTab = null;
    }

    public void enter() {
        // register runs before the four row backgrounds and the title sprite are created. The
        // image loader is then asked to load sprites for this screen, and coin bar touches are
        // routed here through setPressListener.
        this.tabState = 0;
        register();

        this.tankSlots = new ImageSprite[4];
        for (int i = 0; i < this.tankSlots.length; i++) {
            this.tankSlots[i] = new ImageSprite();
        }

        this.titleIcon = new ImageSprite();
        GameLoop.imageLoader.loadSprites(6, this);
        setPressListener(this);
    }
}
