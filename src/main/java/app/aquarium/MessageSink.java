package app.aquarium;

// 消息接收接口（抽象类）
public abstract class MessageSink {
    // 清除消息
    public abstract void clear();

    // 显示指定索引的消息
    // @param index 消息索引
    // @param message 消息内容
    public abstract void showMessage(int index, String message);

    // 显示文本消息
    // @param text 消息文本
    public abstract void showText(String text);
}
