/*
 * Draws a framed panel with a back button at its top right and a coin icon with the current score
 * at its top left, and routes touches from it. Construction registers the panel with GameLoop, and
 * release removes it again. A touch on leftSlot calls the press listener's onBack, and any other
 * touch calls its onPress. A touch on rightSlot also shows a popup with the coin count. register
 * asks the image loader for this bar's sprites.
 */
package app.aquarium;

import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.pitch.Box;

public class CoinBar extends Widget implements TouchListener, InteractiveWidget {

    /**
     * Receives the forwarded touches; while it is null, nothing is forwarded.
     */
    private PressListener pressListener;
    private ImageSprite leftSlot;
    private ImageSprite rightSlot;

    public CoinBar() {
        GameLoop.addWidget(this);
        this.leftSlot = new ImageSprite();
        this.rightSlot = new ImageSprite();
    }

    @Override
    public void release() {
        if (this.leftSlot != null) {
            this.leftSlot.release();
            this.leftSlot = null;
        }
        if (this.rightSlot != null) {
            this.rightSlot.release();
            this.rightSlot = null;
        }
        GameLoop.removeWidget(this);
    }

    @Override
    public void onTouch(int x, int y) {
        // When leftSlot is null, touches are not forwarded at all. The forwarding branch is
        // skipped when pressListener is not set.
        if (this.leftSlot != null) {
            if (this.leftSlot.contains(x, y)) {
                if (this.pressListener != null) {
                    this.pressListener.onBack();
                }
            } else if (this.pressListener != null) {
                this.pressListener.onPress(x, y);
            }
        }

        // Checked separately from the first branch, so a hit on rightSlot also reaches onPress.
        if (this.rightSlot != null && this.rightSlot.contains(x, y)) {
            // The popup wording depends on the edition and the vendor; an OEM build with any other
            // vendor name shows no popup.
            if (AppConfig.oemEdition) {
                if (AppConfig.vendorName.equals("BEKINGS")) {
                    PopupDialog.show(new String[]{
                            "您当前拥有金币" + GameProgress.getScore(false) + ","
                            , "金币可以通过“钢琴贝贝陪练"
                            , "机器人”评分的功能获得！"
                    }, null);
                } else if (AppConfig.vendorName.equals("SP")) {
                    PopupDialog.show(new String[]{
                            "您当前拥有金币" + GameProgress.getScore(false) + ","
                            , "金币可以通过“智能钢琴系统"
                            , "机器人”评分的功能获得！"
                    }, null);
                }
            } else {
                PopupDialog.show(new String[]{
                        "您当前拥有金币" + GameProgress.getScore(false) + ","
                        , "金币可以通过“灵机便携琴谱”"
                        , "评分的功能获得！"
                }, null);
            }
        }
    }

    public void setPressListener(PressListener pressListener) {
        this.pressListener = pressListener;
    }

    public void setLayout(Box box) {
        this.leftSlot.setImage(box);
    }

    @Override
    public void draw() {
        // Nothing is drawn while images are loading.
        if (RenderBase.loading) return;

        // 绘制背景矩形
        Graphics g = GameLoop.graphics;
        g.setColor(0x6cb1e0);  // 淡蓝色背景色
        g.drawRect(this.x, this.y, this.width, this.height);

        g.setColor(0x3366cc);  // 蓝色边框颜色
        // Four 10 px strips form the border; with width 400 the right strip starts at x + 390.
        g.drawRect(this.x, this.y, this.width, 10);
        g.drawRect(this.x, this.y + this.height - 10, this.width, 10);
        g.drawRect(this.x, this.y, 10, this.height);
        g.drawRect(this.x + this.width - 10, this.y, 10, this.height);

        // 绘制返回按钮图标（右上角）
        if (this.leftSlot != null) {
            // leftSlot is right-aligned with a 13 px margin, and rightSlot is left-aligned with
            // the same margin.
            this.leftSlot.setX(this.x + this.width - this.leftSlot.getWidth() - 13);
            this.leftSlot.setY(this.y + 10);
            this.leftSlot.draw();
        }

        // 绘制金币图标及数量
        if (this.rightSlot != null) {
            this.rightSlot.setX(this.x + 13);
            this.rightSlot.setY(this.y + 10 + 10);
            this.rightSlot.draw();

            g.setColor(0xffcc66);  // 橙色
            String scoreText = String.valueOf(GameProgress.getScore(false));
            // The score text starts just to the right of the coin icon.
            g.drawText(scoreText, this.x + 13 + this.rightSlot.getWidth(), this.y + 10 + 30);
        }
    }

    public void setBackLayout(Box box) {
        this.rightSlot.setImage(box);
    }

    public void register() {
        GameLoop.imageLoader.loadSprites(7, this);
        // getScore(true) is called only for its effect; the result is discarded.
        GameProgress.getScore(true);
    }
}
