/*
 * A widget that draws a Box's image at its x and y through GameLoop.graphics, and takes its size
 * from the box, reporting zero width and height while no box is set.
 */
package app.aquarium;

import gogo.gogomusic.pitch.Box;

public class ImageSprite extends Widget {
    protected Box image;

    /**
     * Drops the box's image as well as the reference, so later draws skip and sizes read zero.
     */
    public void release() {
        if (this.image != null) {
            this.image.release();
            this.image.image = null;
            this.image = null;
        }
    }

    public void setImage(Box image) {
        this.image = image;
    }

    @Override
    public void draw() {
        if (this.image != null) {
            GameLoop.graphics.drawSprite(this.image.image, this.x, this.y);
        }
    }

    @Override
    public int getHeight() {
        return this.image != null ? this.image.getHeight() : 0;
    }

    @Override
    public int getWidth() {
        return this.image != null ? this.image.getWidth() : 0;
    }

    public Box getImage() {
        return this.image;
    }
}
