package gogo.gogomusic.pets.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.EditText;

import com.jalrevex.ring.R;

import app.aquarium.Aquarium;
import app.aquarium.GameLoop;
import app.aquarium.GameProgress;
import app.aquarium.Graphics;
import app.aquarium.PetFish;
import app.aquarium.PopupDialog;
import stub.aquarium.CoinServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the game as a user does: starts the activity, answers the serial prompt, taps the
 * surface, presses Back, and reads what each frame draws.
 */
public class Player implements Graphics {
    /** A serial of the form the prompt asks for: 34 characters, a hyphen after the first. */
    public static final String SERIAL = "A-0123456789ABCDEF0123456789ABCDEF";
    public static CoinServer coins;

    public final ActivityController<AquariumActivity> controller;
    public final AquariumActivity activity;
    private Graphics screen;
    private volatile int frames;
    private volatile MotionEvent touch;
    /** How far from each side open water begins: the buttons stand within 130 pixels of one. */
    private static final int OPEN_WATER = 150;
    /** A fish to tap in the next frame, where that frame has it. */
    private volatile PetFish fishToTap;
    /** How many fish the last frame drew. */
    public volatile int fishDrawn;
    private int fishDrawing;
    private volatile List<String> shown = new ArrayList<>();
    private List<String> drawing = new ArrayList<>();
    private volatile Map<String, int[]> where = new HashMap<>();
    private Map<String, int[]> placing = new HashMap<>();

    /** Points the game at the coin stand-in on this machine, started once for all tests. */
    public static synchronized CoinServer coins() throws Exception {
        if (coins == null) {
            coins = new CoinServer(0);
            coins.deposit(SERIAL, 10000000);
            System.setProperty("aquarium.server", "http://127.0.0.1:" + coins.getPort());
        }
        return coins;
    }

    public Player() {
        controller = Robolectric.buildActivity(AquariumActivity.class).setup();
        activity = controller.get();
        screen = GameLoop.graphics;
        GameLoop.graphics = this;
        ((GameScreen.Holder) surface().getHolder()).create();
    }

    /** Starts the game, binds the serial if asked for it, and waits for the tank. */
    public static Player play() throws Exception {
        coins();
        Player p = new Player();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            p.answerSerial(SERIAL);
        }
        p.await(() -> GameLoop.getMainScene() != null && p.frames > 25);
        return p;
    }

    /** The colour the screen shows at a point. */
    public int pixel(int x, int y) {
        return ((GameScreen.Holder) surface().getHolder()).frame.getPixel(x, y);
    }

    /** The colour of an asset image at a point. */
    public int pixelOf(String asset, int x, int y) throws Exception {
        byte[] png = activity.getAssets().open(asset).readAllBytes();
        return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(x, y);
    }

    /**
     * Writes a saved game as the game itself saves it: the clock some minutes back, then each
     * fish as {species index, vitality, owner id}, the first scene, and the settings.
     */
    public static void saveGame(int multiplier, int minutesAgo, int[]... fish) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "smartscale/aquarium");
        dir.mkdirs();
        FileUtils.writeString(new File(dir.getParentFile(), "sn"), SERIAL);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(GameProgress.HEADER);
        out.writeInt(GameProgress.stageLimit4);
        Calendar then = Calendar.getInstance();
        then.add(Calendar.MINUTE, -minutesAgo);
        for (int field : new int[]{1, 2, 5, 11, 12, 13, 14}) {
            out.writeInt(then.get(field));
        }
        out.writeInt(fish.length);
        for (int[] f : fish) {
            out.writeInt(f[0]);
            out.writeInt(f[1]);
            out.writeLong(0);
            out.writeInt(f[2]);
        }
        out.writeInt(1);
        out.writeInt(15);
        for (int i = 0; i < 15; i++) {
            out.writeBoolean(i == 0);
        }
        out.writeInt(0);
        out.writeInt(multiplier);
        out.writeBoolean(false);
        out.writeBoolean(true);
        out.writeBoolean(false);
        FileUtils.writeBytes(new File(dir, "data"), bytes.toByteArray());
    }

    public SurfaceView surface() {
        return activity.findViewById(R.id.sfMain);
    }

    public void answerSerial(String serial) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(serial);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The frames are counted from the touch, which may wait for a fish to swim by. */
    public void tap(int x, int y) {
        touch(x, y);
        waitFrames(3);
    }

    /**
     * Taps a fish in the middle of the part that takes a tap (its leftmost third), where the next
     * frame has it: the game moves its fish, flushes the frame and then tests the tap against
     * those places. The only tap that may land on a fish. Like a user, it waits until the fish
     * swims in open water: the game's buttons stand at the sides, and a tap on a fish over one
     * of them is taken by the button as well, which opens its dialog over the fish's.
     */
    public void tapFish(PetFish fish) {
        fishToTap = fish;
        await(() -> fishToTap == null);
        waitFrames(3);
    }

    /**
     * The touch reaches the surface between two frames: the game stores a tap's x and y one
     * after the other, and a tick that read them half-way would lose it. Like a user, a tap
     * meant for the game's buttons waits until no fish swims under it: a fish without a voice
     * takes the tap as well, opens its voice lesson over the game and records the microphone.
     */
    public void touch(int x, int y) {
        touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        await(() -> touch == null);
    }

    /** Taps the popup's check mark. */
    public void tapCheck() {
        PopupDialog p = PopupDialog.getInstance();
        tap(p.getX() + 140, p.getY() + 130);
    }

    /** Taps the popup's cross. */
    public void tapCross() {
        PopupDialog p = PopupDialog.getInstance();
        tap(p.getX() + 240, p.getY() + 130);
    }

    /** Taps a line of text where the last frame drew it. */
    public void tapText(String text) {
        int[] at = where.get(text);
        assertTrue(text, at != null);
        tap(at[0] + 5, at[1] + 5);
    }

    /** Back arrives on the UI thread between two frames, as the game lists its widgets. */
    public void back() throws InterruptedException {
        int start = frames;
        await(() -> frames > start);
        Thread.sleep(10);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await(() -> frames >= start + 3);
    }

    /** Whether the last frame drew a text line containing this. */
    public boolean shows(String text) {
        for (String line : shown) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void waitFrames(int n) {
        int start = frames;
        await(() -> frames >= start + n);
    }

    public void quit() {
        controller.pause().stop().destroy();
    }

    @Override
    public void flush() {
        PetFish fish = fishToTap;
        int fishX = fish == null ? 0 : fish.getX() + fish.getWidth() / 6;
        if (fish != null && fishX > OPEN_WATER && fishX < GameScreen.W - OPEN_WATER) {
            surface().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                    fishX, fish.getY() + fish.getHeight() / 2, 0));
            fishToTap = null;
        }
        if (touch != null && !onAFish((int) touch.getX(), (int) touch.getY())) {
            surface().dispatchTouchEvent(touch);
            touch = null;
        }
        drawing = new ArrayList<>();
        placing = new HashMap<>();
        fishDrawing = 0;
        screen.flush();
        fishDrawn = fishDrawing;
        shown = drawing;
        where = placing;
        frames++;
    }

    @Override
    public void setColor(int color) {
        screen.setColor(color);
    }

    /**
     * A device clips what falls off the screen; Robolectric's canvas throws on a rectangle that
     * starts past its right edge, so rectangles are clipped here.
     */
    @Override
    public void fillRect(int x, int y, int width, int height) {
        int[] r = clip(x, y, width, height);
        if (r != null) {
            screen.fillRect(r[0], r[1], r[2], r[3]);
        }
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        int[] r = clip(x, y, width, height);
        if (r != null) {
            screen.drawRect(r[0], r[1], r[2], r[3]);
        }
    }

    /** Whether a fish takes a tap here, as PetFish.onTouch tests it. */
    private static boolean onAFish(int x, int y) {
        Aquarium tank = GameLoop.getMainScene();
        if (tank != null) {
            for (PetFish f : tank.getFishes()) {
                if (x > f.getX() && x < f.getX() + f.getWidth() / 3 && y > f.getY() && y < f.getY() + f.getHeight()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int[] clip(int x, int y, int width, int height) {
        int left = Math.max(x, 0), top = Math.max(y, 0);
        int right = Math.min(x + width, GameScreen.W), bottom = Math.min(y + height, GameScreen.H);
        return left < right && top < bottom ? new int[]{left, top, right - left, bottom - top} : null;
    }

    @Override
    public void drawSprite(Object sprite, int x, int y) {
        try {
            screen.drawSprite(sprite, x, y);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Robolectric's legacy canvas fails on some bitmaps that stand partly off the frame;
            // a device clips them
        }
    }

    @Override
    public void drawSpriteRegion(Object sprite, int x, int y, int w, int h, int clip) {
        fishDrawing++;
        screen.drawSpriteRegion(sprite, x, y, w, h, clip);
    }

    @Override
    public void drawText(String text, int x, int y) {
        drawing.add(text);
        placing.put(text, new int[]{x, y});
        screen.drawText(text, x, y);
    }

    @Override
    public void drawShadowText(String text, int x, int y) {
        drawing.add(text);
        placing.put(text, new int[]{x, y});
        screen.drawShadowText(text, x, y);
    }

    @Override
    public void drawOutlineText(String text, int x, int y) {
        drawing.add(text);
        placing.put(text, new int[]{x, y});
        screen.drawOutlineText(text, x, y);
    }
}
