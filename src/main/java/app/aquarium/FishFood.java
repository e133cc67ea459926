/*
 * A fixed catalogue of sixteen food items. createFromIndex copies an entry and records its index.
 * feed() splits a level-based amount among the fish of the item's category, then saves progress.
 * Each item's value is its base price halved and scaled by GameProgress.multiplier. The value is
 * computed once, when the catalogue entries are built.
 */
package app.aquarium;

public class FishFood extends ImageSprite {
    /**
     * Ordered by category then level, so index = (category - 1) * 4 + (level - 1). For example,
     * index 5 is category 2, level 2.
     */
    public static final FishFood[] FOOD_ITEMS = {
        new FishFood("量产鱼食1", 1, 10000, 1),
        new FishFood("量产鱼食2", 1, 20000, 2),
        new FishFood("量产鱼食3", 1, 30000, 3),
        new FishFood("量产鱼食4", 1, 40000, 4),
        new FishFood("精选鱼食1", 2, 50000, 1),
        new FishFood("精选鱼食2", 2, 60000, 2),
        new FishFood("精选鱼食3", 2, 70000, 3),
        new FishFood("精选鱼食4", 2, 80000, 4),
        new FishFood("音符巧克力", 3, 90000, 1),
        new FishFood("紫珍珠", 3, 100000, 2),
        new FishFood("超级土豆", 3, 110000, 3),
        new FishFood("超级红薯", 3, 120000, 4),
        new FishFood("钻石螺丝", 4, 130000, 1),
        new FishFood("钻石杏仁", 4, 140000, 2),
        new FishFood("钻石熊掌", 4, 150000, 3),
        new FishFood("钻石水母", 4, 160000, 4)
    };
    private int index;
    private String name;
    private int category;
    private int value;
    private int level;

    public FishFood(String name, int category, int basePrice, int level) {
        this.name = name;
        this.category = category;
        // Example: basePrice 10000 with multiplier 0 gives 5000. With multiplier 1 it gives 10000.
        this.value = (basePrice >>> 1) * (GameProgress.multiplier + 1);
        this.level = level;
    }

    public static FishFood createFromIndex(int idx) {
        // Catalogue entries carry no index, so it is set on the copy. idx must be 0..15.
        FishFood f = FishFood.FOOD_ITEMS[idx].clone();
        f.index = idx;
        return f;
    }

    @Override
    public void draw() {
        // The image is requested lazily on the first draw.
        if (this.image == null) {
            GameLoop.imageLoader.loadSprites(8, this);
        }
        super.draw();
    }

    @Override
    public FishFood clone() {
        // The constructor would re-halve and re-scale the value passed as basePrice, so the next
        // line restores the exact value.
        FishFood f = new FishFood(this.getName(), this.getCategory(), this.getValue(), this.getLevel());
        f.value = this.value;
        return f;
    }

    public int getLevel() {
        return this.level;
    }

    /**
     * Any level other than 2, 3 or 4 gets the smallest-amount label.
     */
    public String getLevelLabel() {
        String s;
        switch (level) {
            case 4:
                s = "完全";
                break;
            case 3:
                s = "大量";
                break;
            case 2:
                s = "中等";
                break;
            default:
                s = "少量";
                break;
        }
        return s;
    }

    public int getIndex() {
        return this.index;
    }

    public int getCategory() {
        return this.category;
    }

    public String getName() {
        return this.name;
    }

    public int getValue() {
        return this.value;
    }

    public void feed() {
        int quota;
        switch (level) {
            case 4:
                quota = 10000;
                break;
            case 3:
                quota = 400;
                break;
            case 2:
                quota = 200;
                break;
            default:
                quota = 100;
                break;
        }
        // the amount is shared among all fish of this category
        int total = GameLoop.getMainScene().countKind(category);
        // With no fish of this category, nothing is fed or saved, and the division by zero is
        // avoided.
        if (total > 0) {
            quota /= total;
            GameLoop.getMainScene().feedSpecies(category, quota);
            GameProgress.save();
        }
    }
}
