/*
 * The base of drawable items; it holds position and size and has an empty draw for subclasses to
 * override.
 */
package app.aquarium;

public class Widget implements Drawable2 {

    protected int x;
    protected int y;
    protected int width;
    protected int height;

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void draw() {
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setX(int x) {
        this.x = x;
    }

    public boolean contains(int x, int y) {
        // The bounds are exclusive on every side and are read through getWidth and getHeight, so
        // overrides change the hit area: with x 10 and width 20, only 11 to 29 hit.
        return x > this.x && x < this.x + getWidth() &&
                y > this.y && y < this.y + getHeight();
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }
}
