/*
 * A menu button for one fish grade. All badges share one cached tank icon Box, which is loaded
 * from the asset only when nothing is cached or its image is gone, and the grade name is drawn
 * over it.
 */
package app.aquarium;

import gogo.gogomusic.pitch.Box;

// 鱼缸图标的等级按钮
public class LevelBadge extends ImageSprite {
    public static Box badgeImage;  // 静态图片资源，用于缓存
    private int level;  // 等级

    public LevelBadge(int level) {
        if (badgeImage == null || badgeImage.image == null) {
            // 加载鱼缸图标
            badgeImage = GameLoop.imageLoader.createSprite(
                    GameLoop.imageLoader.readStream(
                            GameLoop.imageLoader.openAsset("/shop/icon_tank_medium.png")
                    )
            );
        }
        this.image = badgeImage;
        this.level = level;
    }

    @Override
    public void draw() {
        super.draw();
        // 设置文字颜色并绘制
        GameLoop.graphics.setColor(0x336699);  // 蓝色文字
        // The text sits 25 px right of and 55 px below the badge's corner.
        GameLoop.graphics.drawShadowText(
                PetFish.gradeName(this.level),  // 品级名称
                this.x + 25,
                this.y + 55
        );
    }
}
