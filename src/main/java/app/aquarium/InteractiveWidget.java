/*
 * Adds a release hook to touch handling and drawing.
 */
package app.aquarium;

public interface InteractiveWidget extends TouchListener, Drawable2 {
    // 释放资源
    void release();
}
