/*
 * A modal panel of four image slots with left and right arrows. The constructor registers it in
 * GameLoop's widget list, so it is drawn and touched every tick. draw() creates the current slot's
 * sprite on demand and asks the image loader to fill it. Tapping an arrow releases the current
 * slot before moving, so at most the visible slot holds a sprite. The 40x40 top-right corner
 * releases everything and removes the panel from the widget list. Size is fixed at 336x270.
 */
package app.aquarium;

import gogo.gogomusic.pitch.Box;

public class CarouselPanel extends Widget implements TouchListener, InteractiveWidget {
    private ImageSprite leftArrow;
    private ImageSprite rightArrow;
    /**
     * Index range is 0..3, guarded by the arrow checks in onTouch and draw.
     */
    private ImageSprite[] slots;
    private int slotIndex;
    /**
     * Cycles 0..7. animFrame / 4 is 0 or 1, nudging both arrows outward by one pixel every four
     * frames.
     */
    private int animFrame = 0;

    public CarouselPanel() {
        GameLoop.addWidget(this);
        slots = new ImageSprite[4];
        slotIndex = 0;
        leftArrow = new ImageSprite();
        rightArrow = new ImageSprite();
    }

    private void clearSlot() {
        if (slots[slotIndex] != null) {
            slots[slotIndex].release();
            slots[slotIndex] = null;
        }
    }

    @Override
    public void release() {
        leftArrow.release();
        rightArrow.release();
        leftArrow = null;
        rightArrow = null;
        for (int i = 0; i < slots.length; ++i) {
            if (slots[i] != null) {
                slots[i].release();
                slots[i] = null;
            }
        }
        slots = null;
    }

    @Override
    public void onTouch(int x, int y) {
        // the 40x40 area in the top right corner closes the panel
        if (this.contains(x, y) && x > this.x + this.getWidth() - 40 && x < this.x + this.getWidth()
                && y > this.y && y < this.y + 40) {
            this.release();
            GameLoop.removeWidget(this);
            return;
        }
        // The bound check stops at the last slot, so the modulo never actually wraps to 0.
        if (this.rightArrow.contains(x, y) && this.slotIndex < this.slots.length - 1) {
            this.clearSlot();
            this.slotIndex = (this.slotIndex + 1) % this.slots.length;
        }
        if (this.leftArrow.contains(x, y) && this.slotIndex > 0) {
            this.clearSlot();
            --this.slotIndex;
        }
    }

    public void setSlotImage(Box image) {
        // Relies on draw() having already created the current slot's sprite.
        this.slots[this.slotIndex].setImage(image);
    }

    public void setLeftArrowImage(Box image) {
        this.leftArrow.setImage(image);
    }

    public void setRightArrowImage(Box image) {
        this.rightArrow.setImage(image);
    }

    @Override
    public void draw() {
        // The sprite is built after each navigation, since onTouch nulls the slot it leaves.
        if (slots != null && slots[slotIndex] == null) {
            slots[slotIndex] = new ImageSprite();
            GameLoop.imageLoader.loadSprites(15, this);
        }
        slots[slotIndex].setX(this.x);
        slots[slotIndex].setY(this.y);
        slots[slotIndex].draw();
        animFrame = (animFrame + 1) % 8;
        this.leftArrow.setX(this.x - (this.animFrame / 4));
        this.leftArrow.setY(this.y + this.slots[this.slotIndex].getHeight() / 2 - 20);
        // Example: slot width 336 and arrow width 30 give an arrow x of this.x + 306, or this.x +
        // 307 on odd half-cycles.
        this.rightArrow.setX(this.x + this.slots[this.slotIndex].getWidth() - this.rightArrow.getWidth() + this.animFrame / 4);
        this.rightArrow.setY(this.leftArrow.y);
        // Arrows are drawn only where a move is possible: no left arrow on slot 0, no right arrow
        // on slot 3.
        if (this.slotIndex > 0) {
            this.leftArrow.draw();
        }
        if (this.slotIndex < this.slots.length - 1) {
            this.rightArrow.draw();
        }
    }

    @Override
    public int getHeight() {
        return 270;
    }

    @Override
    public int getWidth() {
        return 336;
    }

    public int getSlotIndex() {
        return this.slotIndex;
    }
}
