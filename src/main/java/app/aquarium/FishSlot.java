/*
 * A shop grid cell for buying one fish species. Its price is fixed at construction as grade ×
 * 50000 × (GameProgress.multiplier + 1): grade 2 with multiplier 1 gives 200000. Whenever the
 * slot's image is null, draw creates the icon and asks the image loader for images, then centres
 * the icon over the slot.
 */
package app.aquarium;

import gogo.gogomusic.pitch.Box;

public class FishSlot extends ImageSprite {
    private ImageSprite icon;
    private PetFish fish;
    private int price;

    public FishSlot(PetFish fish) {
        if (PetFish.species[1].getIndex() == 0) {
            this.fish = PetFish.spawnFromSpecies(0);
            this.fish = null;
        }
        this.fish = fish;
        this.price = fish.getGrade() * 50000 * (GameProgress.multiplier + 1);
    }

    @Override
    public void release() {
        if (this.icon != null) {
            this.icon.release();
            this.icon = null;
        }
        if (this.image != null) {
            this.image = null;
        }
    }

    @Override
    public void draw() {
        if (this.image == null) {
            this.icon = new ImageSprite();
            GameLoop.imageLoader.loadSprites(13, this);
        }

        super.draw();

        // Halving the size difference centres the icon: a 116-wide slot with an 80-wide icon gets
        // offset 18.
        int offsetX = (getWidth() - this.icon.getWidth()) >> 1;
        int offsetY = (getHeight() - this.icon.getHeight()) >> 1;

        this.icon.setX(this.x + offsetX);
        this.icon.setY(this.y + offsetY);
        this.icon.draw();
    }

    public void setIconLayout(Box box) {
        this.icon.setImage(box);
    }

    public PetFish getFish() {
        return this.fish;
    }

    public Box getIconImage() {
        return this.icon.image;
    }

    public int getPrice() {
        return this.price;
    }
}
