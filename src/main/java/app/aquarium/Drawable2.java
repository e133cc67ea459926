/*
 * Declares a single draw() callback for objects that render themselves.
 */
package app.aquarium;

public interface Drawable2 {
    void draw();
}
