/*
 * A single-line label whose alignment value picks the drawing style: 1 for shadow text, 2 for
 * outline text, and any other value for plain text.
 */
package app.aquarium;

public class TextLabel extends Widget {

    private String text;
    private int alignment;
    private int color;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void draw() {
        Graphics g = GameLoop.graphics;
        g.setColor(this.color);

        // 根据样式绘制文本
        int alignType = this.alignment;
        if (alignType != 1) {
            if (alignType != 2) {
                // 默认样式
                g.drawText(this.text, this.x, this.y);
            } else {
                // 带轮廓绘制
                g.drawOutlineText(this.text, this.x, this.y);
            }
        } else {
            // 带阴影绘制
            g.drawShadowText(this.text, this.x, this.y);
        }
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getHeight() {
        // 根据样式返回不同的高度
        int alignType = this.alignment;
        if (alignType != 1) {
            if (alignType != 2) {
                return 25;  // 默认高度
            }
            return 30;  // 轮廓绘制高度
        }
        return 20;  // 阴影绘制高度
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * The width is estimated as the number of characters times a per-style width: outline text
     * "Coins" gives 5 × 25 = 125. Text must be set first, or length() fails on null.
     * Widget.contains uses these estimates as the hit area.
     */
    @Override
    public int getWidth() {
        // 根据文本长度和样式计算宽度
        int alignType = this.alignment;
        if (alignType != 1) {
            if (alignType != 2) {
                return this.text.length() * 20;  // 默认宽度
            }
            return this.text.length() * 25;  // 轮廓绘制宽度
        }
        return this.text.length() * 15;  // 阴影绘制宽度
    }
}
