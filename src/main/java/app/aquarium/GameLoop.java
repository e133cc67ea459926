/*
 * Drives the game on a Timer every 100 ms. Scenes, the widget list and screen metrics are static
 * and shared with the other classes. run() calls update(), then dispatches at most one pending
 * tap. update() counts stage down from 20: scenes are created at 20, initialised at 17, and
 * regular scene updates start at 0. render() draws a loading backdrop until stage reaches 0, then
 * draws the scenes, widgets and popup. disposeResources stops the timer and clears all of it.
 */
package app.aquarium;

import gogo.gogomusic.pitch.AppConfig;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class GameLoop extends TimerTask {
    private ImageSprite backdrop;
    private Timer timer;
    private boolean paused;
    private int stage;
    /**
     * Set by onResize. The next stage-0 update consumes it to resize the main scene instead of
     * updating it for that tick.
     */
    private boolean adaptedUI = false;
    private boolean setupDone = false;
    /**
     * -1 means no pending tap. setPendingClick sets these and run() consumes them once.
     */
    private int tappedX = -1;
    private int tappedY = -1;
    private static Aquarium mainScene;
    private static ActionDialog tankScene;
    private static GameProgress aquariumScene;
    private static HintPanel hintScene;
    private static GameLoop running;
    private ImageSprite toolbar;
    public static Graphics graphics;
    public static RenderBase imageLoader;
    public static Notifier sound;
    public static Random random;
    public static int edgeMargin;
    /**
     * Open overlays, drawn in insertion order and touched newest first.
     */
    private static Vector<InteractiveWidget> widgets;
    public static int screenWidth;
    public static int screenHeight;

    static {
        random = new Random(System.currentTimeMillis());
        edgeMargin = 50;
        widgets = new Vector<InteractiveWidget>();
        // Defaults until onResize reports the real size.
        screenWidth = 800;
        screenHeight = 600;
    }

    public static void addWidget(InteractiveWidget w) {
        // Each add or remove plays a click, so setSound must have been called first.
        sound.send("/scene/click.wav");
        widgets.addElement(w);
    }

    public static void removeWidget(InteractiveWidget w) {
        sound.send("/scene/click.wav");
        widgets.removeElement(w);
    }

    /**
     * Stops the timer, nulls the scenes and releases widgets and the popup. After this the getters return null, and
     * render() or run() must not be called until update() creates the scenes again.
     */
    public static void disposeResources() {
        if (running != null) {
            // Cancelling stops further ticks from running against the scenes nulled below.
            running.timer.cancel();
            running = null;
        }
        if (tankScene != null) {
            tankScene.release();
            tankScene = null;
        }
        if (mainScene != null) {
            mainScene = null;
        }
        if (aquariumScene != null) {
            aquariumScene.release();
            aquariumScene = null;
        }
        if (hintScene != null) {
            hintScene.release();
            hintScene = null;
        }
        if (graphics != null) {
            graphics = null;
        }
        if (imageLoader != null) {
            imageLoader = null;
        }
        if (widgets.size() > 0) {
            // A copy, because a widget's release may remove it from the vector.
            for (InteractiveWidget w : new Vector<InteractiveWidget>(widgets)) {
                w.release();
            }
        }
        widgets.clear();
        if (PopupDialog.getInstance() != null) {
            PopupDialog.getInstance().release();
        }
        PopupDialog.visible = false;
    }

    public static Aquarium getMainScene() {
        return mainScene;
    }

    public static HintPanel getHintScene() {
        return hintScene;
    }

    public static GameProgress getAquariumScene() {
        return aquariumScene;
    }

    public GameLoop(Graphics g) {
        setGraphics(g);
        toolbar = new ImageSprite();
        layoutToolbar();
    }

    /**
     * Uses the same size thresholds as ActionDialog and HintPanel.
     */
    private void layoutToolbar() {
        toolbar.setX(edgeMargin);
        if (screenHeight > 900) {
            toolbar.setY(edgeMargin + 80);
        } else if (screenWidth > 1100) {
            toolbar.setY(edgeMargin + 20);
        } else {
            toolbar.setY(edgeMargin + (screenHeight > 600 ? 30 : 0));
        }
    }

    public void render() {
        // stage <= 0 means the scenes exist. They are drawn back to front, with widgets and then
        // the popup on top.
        if (stage <= 0) {
            mainScene.draw();
            tankScene.draw();
            hintScene.draw();
            aquariumScene.draw();
            toolbar.draw();
            for (InteractiveWidget w : widgets) {
                w.draw();
            }
            if (PopupDialog.visible) {
                PopupDialog.getInstance().draw();
            }
        } else if (backdrop != null && backdrop.image != null) {
            // loading screen: fill the background and center the backdrop image
            graphics.setColor(0x1282c5);
            // h is the shorter side and w the longer. Example: at 800x600 the fill covers 800x800,
            // and a 400x300 backdrop lands at x=200, y=130.
            int h = screenWidth < screenHeight ? screenWidth : screenHeight;
            int w = screenWidth > screenHeight ? screenWidth : screenHeight;
            graphics.drawRect(0, 0, w, w);
            backdrop.setX((w - backdrop.getWidth()) >> 1);
            backdrop.setY(((h - backdrop.getHeight()) >> 1) - 20);
            backdrop.draw();
        }
    }

    public void onExitRequest(DialogListener listener) {
        // Each exit request peels one layer: the popup first, then all widgets, and only then the
        // confirmation popup.
        if (PopupDialog.visible) {
            PopupDialog.visible = false;
            PopupDialog.getInstance().release();
            return;
        }
        if (widgets.size() > 0) {
            // Iterates a copy because removeWidget changes the vector.
            for (InteractiveWidget w : new Vector<InteractiveWidget>(widgets)) {
                removeWidget(w);
            }
            return;
        }
        PopupDialog.show(new String[]{"是否确定退出游戏？", "记得及时回来看看小鱼", "否则它们会饿死的哦"},
                null);
        PopupDialog.setListener(listener);
    }

    public void setSound(Notifier s) {
        sound = s;
    }

    public void setGraphics(Graphics g) {
        graphics = g;
    }

    public void onResize(int w, int h) {
        if (setupDone) {
            return;
        }
        // A zero dimension falls back to 1280x752.
        if (w == 0 || h == 0) {
            w = 1280;
            h = 752;
        }
        System.out.println("fish view change " + w + "," + h);
        screenWidth = w;
        screenHeight = h;
        // The margin is only raised here, so a later narrower size keeps 100.
        if (w > 1100) {
            edgeMargin = 100;
        }
        // The scenes may not exist yet if a resize arrives before stage 20 runs.
        if (aquariumScene != null) {
            aquariumScene.updateLayout();
        }
        if (tankScene != null) {
            tankScene.layout();
        }
        if (hintScene != null) {
            hintScene.layout();
        }
        if (toolbar != null) {
            layoutToolbar();
        }
        adaptedUI = true;
    }

    public void setImageLoader(RenderBase r) {
        imageLoader = r;
        backdrop = new ImageSprite();
        // Sprite 0 is the backdrop that render() shows during loading.
        r.loadSprites(0, backdrop);
    }

    public void setPendingClick(int x, int y) {
        this.tappedX = x;
        this.tappedY = y;
    }

    public void update() {
        // stage counts down each tick: scenes are created at 20, their resources loaded at 17
        if (stage == 20) {
            mainScene = new Aquarium();
            tankScene = new ActionDialog();
            aquariumScene = new GameProgress();
            hintScene = new HintPanel();
        } else if (stage == 17) {
            aquariumScene.init();
            // When the loader reports not ready, the hint panel opens with the playing tips.
            boolean loaded = GameLoop.imageLoader.awaitReady();
            // OEM builds pick the toolbar image by vendor name. Other vendor names leave the
            // toolbar without an image.
            if (AppConfig.oemEdition) {
                if (AppConfig.vendorName.equals("BEKINGS")) {
                    toolbar.setImage(imageLoader.transformSprite(imageLoader.createSprite(
                            imageLoader.readStream(imageLoader.openAsset("/dialog/about2.png")))));
                } else if (AppConfig.vendorName.equals("SP")) {
                    toolbar.setImage(imageLoader.transformSprite(imageLoader.createSprite(
                            imageLoader.readStream(imageLoader.openAsset("/dialog/about3.png")))));
                }
            } else {
                toolbar.setImage(imageLoader.transformSprite(imageLoader.createSprite(
                        imageLoader.readStream(imageLoader.openAsset("/dialog/about.png")))));
            }
            hintScene.reset();
            tankScene.show();
            if (!loaded) {
                hintScene.showMessage(HintPanel.playTips);
            }
        }
        // Example: start() sets 20, the first tick creates scenes, and the fourth tick initialises
        // them. The 21st tick is the first to reach this else branch.
        if (stage > 0) {
            stage--;
        } else {
            if (backdrop != null) {
                backdrop.release();
                backdrop = null;
            }
            // A pending resize replaces one tick of scene updates.
            if (adaptedUI) {
                mainScene.getStyle().setSize(screenWidth, screenHeight);
                adaptedUI = false;
            } else {
                mainScene.update();
                hintScene.update();
            }
        }
        // Flushed on every tick, including loading ticks.
        graphics.flush();
    }

    public void resume() {
        paused = false;
    }

    public void start() {
        paused = false;
        // The timer is created only once. Later calls just unpause, so loading never restarts.
        if (timer == null) {
            timer = new Timer();
            stage = 20;
            timer.schedule(this, 100L, 100L);
            running = this;
        }
    }

    public void pause() {
        paused = true;
        sound.stop();
    }

    @Override
    public void run() {
        if (paused) {
            return;
        }
        update();
        // The tap is cleared before the loading check, so a tap during loading is dropped.
        if (tappedX >= 0 || tappedY >= 0) {
            int ox = tappedX;
            int oy = tappedY;
            tappedX = -1;
            tappedY = -1;
            if (RenderBase.loading) {
                return;
            }
            // A visible popup takes the tap exclusively.
            if (PopupDialog.visible) {
                PopupDialog.getInstance().onTouch(ox, oy);
                return;
            }
            for (int i = widgets.size() - 1; i >= 0; --i) {
                widgets.elementAt(i).onTouch(ox, oy);
            }
            // Any open widget blocks the fish, hint, toolbar and scene handlers.
            if (widgets.size() > 0) {
                return;
            }
            for (PetFish fish : mainScene.getFishes()) {
                fish.onTouch(ox, oy);
            }
            hintScene.onTouch(ox, oy);
            // After the about popup opens, the same tap still reaches tankScene and aquariumScene.
            if (toolbar.contains(ox, oy)) {
                if (AppConfig.oemEdition) {
                    if (AppConfig.vendorName.equals("BEKINGS")) {
                        PopupDialog.show(new String[]{
                                "音乐水族馆 v1.6.4",
                                "       乐宝陪练机器人 配套游戏",
                                "       让弹琴变得更精彩"},
                                toolbar.getImage());
                    } else if (AppConfig.vendorName.equals("SP")) {
                        PopupDialog.show(new String[]{
                                "音乐水族馆 v1.6.4",
                                "       智能钢琴系统 配套游戏",
                                "       让弹琴变得更精彩"},
                                toolbar.getImage());
                    }
                } else {
                    PopupDialog.show(new String[]{
                            "音乐水族馆 v1.6.4",
                            "晨光便携陪练机器人 配套游戏",
                            "晨光工作室(c) 荣誉出品"},
                            toolbar.getImage());
                }
            }
            tankScene.onClick(ox, oy);
            aquariumScene.onTouch(ox, oy);
        }
    }
}
