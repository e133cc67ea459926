/*
 * A corner button sprite. show() loads its image and places it with layout(). A click inside its
 * bounds creates a CarouselPanel, which adds itself to GameLoop's widget list, and centres that
 * panel on screen.
 */
package app.aquarium;

public class ActionDialog extends ImageSprite {
    public void onClick(int x, int y) {
        if (!this.contains(x, y)) {
            return;
        }
        CarouselPanel sp = new CarouselPanel();
        sp.setX((GameLoop.screenWidth - sp.getWidth()) >> 1);
        sp.setY((GameLoop.screenHeight - sp.getHeight()) >> 1);
    }

    public void show() {
        GameLoop.imageLoader.loadSprites(4, this);
        layout();
    }

    public void layout() {
        this.setX(GameLoop.screenWidth - this.getWidth() - GameLoop.edgeMargin);
        // The bottom offset depends on screen size. Screens taller than 900 px lift it 110 px
        // more. Wider than 1100 px uses only half the margin. Heights between 601 and 900 sit 10
        // px lower than the plain margin.
        if (GameLoop.screenHeight > 900) {
            this.setY(GameLoop.screenHeight - this.getHeight() - GameLoop.edgeMargin - 110);
        } else if (GameLoop.screenWidth > 1100) {
            this.setY(GameLoop.screenHeight - this.getHeight() - GameLoop.edgeMargin / 2);
        } else {
            this.setY(GameLoop.screenHeight - this.getHeight() - GameLoop.edgeMargin - (GameLoop.screenHeight > 600 ? -10 : 0));
        }
    }
}
