/*
 * A sprite that starts 10 pixels above the screen's bottom, climbs 2 to 9 pixels per draw, and
 * flags itself finished above a randomly offset line.
 */
package app.aquarium;

public class Ticker extends ImageSprite {
    private int threshold;
    private int speed;// 弹窗向上滚动速度
    private boolean finished = false;

    public Ticker() {
        super();
        int top = GameLoop.screenHeight - 10;
        //随机生成100以内的弹窗消失位置偏移量
        threshold = Math.abs(GameLoop.random.nextInt()) % 100;
        speed = Math.abs(GameLoop.random.nextInt()) % 8 + 2;
        setY(top);
    }

    @Override
    public void draw() {
        //弹窗向上滚动
        if ((y -= speed) < GameLoop.screenHeight - 100 - threshold) {//如果弹窗已到达消失位置
            finished = true;
        }
        super.draw();
    }

    public boolean isFinished() {
        return finished;
    }

}
