package app.aquarium;

/**
 * onPress gets touches that miss the back button. onBack gets hits on it.
 */
public interface PressListener {
    // 按压事件（第二种）
    // @param x 按压的X坐标
    // @param y 按压的Y坐标
    void onPress(int x, int y);

    // 返回按钮事件
    void onBack();
}
