package app.aquarium;

/**
 * Coordinates are in the same space as Widget x and y.
 */
public interface TouchListener {
    // 触摸事件
    // @param x 触摸的X坐标
    // @param y 触摸的Y坐标
    void onTouch(int x, int y);
}
