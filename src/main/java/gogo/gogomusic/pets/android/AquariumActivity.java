/*
 * Runs the aquarium game full screen on a SurfaceView: onCreate builds a SurfaceRenderer and a
 * GameLoop that refer to each other, gives the engine asset and sound adapters, and seeds the shop
 * with a FishProvider screen. Touch-downs become pending clicks, the back key becomes an exit
 * request, and surface callbacks pass the surface size to the engine. The paused flag links the
 * lifecycle: onPause and onStop set it, and onResume uses it to choose between a first start,
 * which installs SerialStorage before engine.start(), and engine.resume().
 */
package gogo.gogomusic.pets.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jalrevex.ring.R;

import app.aquarium.DialogListener;
import app.aquarium.FeatureFlags;
import app.aquarium.GameLoop;
import app.aquarium.GameProgress;
import app.aquarium.ShopController;

public class AquariumActivity extends Activity implements SurfaceHolder.Callback, DialogListener {
    private GameLoop engine;
    private SurfaceRenderer renderer;
    private SurfaceView surfaceView;
    /**
     * False until the first onPause or onStop, so only the first onResume starts the engine; every
     * later one resumes it.
     */
    private boolean paused = false;

    public void enterFullscreen() {
        // requestWindowFeature must run before setContentView, which is why onCreate calls this
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onConfirm() {
    }

    /**
     * User cancels: pause the game and close the activity.
     */
    @Override
    public void onCancel() {
        engine.pause();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enterFullscreen();
        setContentView(R.layout.main);

        FeatureFlags.enabledA = true;
        FeatureFlags.enabledB = false;

        // Teaching a fish to speak records from the microphone, a runtime permission from API 23.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous; onCreate goes on building the game without waiting for
            // the user's answer.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        }

        surfaceView = (SurfaceView) findViewById(R.id.sfMain);
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);

        GameLoop.disposeResources();

        renderer = new SurfaceRenderer(surfaceView);
        engine = new GameLoop(renderer);
        // Each object holds the other: the engine draws through the renderer, and the renderer's
        // flush calls the engine's render between locking and posting the canvas.
        renderer.setScene(engine);

        AssetManager assets = getAssets();
        engine.setImageLoader(new AssetLoader(assets));
        engine.setSound(new SoundPlayer(this));
        // onResume pushes another FishProvider only when the shop's current screen is null.
        ShopController.getInstance().pushScreen(new FishProvider());

        surfaceView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only touch-down counts; returning true still consumes the gesture, so its later
                // events keep arriving here.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    int x = (int)motionEvent.getX();
                    int y = (int)motionEvent.getY();
                    engine.setPendingClick(x, y);
                }
                return true;
            }});

        System.out.println("aquarium create");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits the exit request to the first press of an auto-repeating back
        // key; returning true stops the default back handling from finishing the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            engine.onExitRequest(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        if (engine != null) {
            engine.pause();
        }
        System.out.println("aquarium pause");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (ShopController.getInstance().currentScreen() == null) {
            ShopController.getInstance().pushScreen(new FishProvider());
        }

        // Storage is set before engine.start(), so GameProgress holds a store once the game runs;
        // initScaleDir may also show the serial-number dialog.
        if (!paused) {
            SerialStorage store = new SerialStorage();
            store.initScaleDir(this);
            GameProgress.setStorage(store);
            engine.start();
        } else if (engine != null) {
            engine.resume();
        }
        paused = false;
        System.out.println("aquarium resume");
    }

    @Override
    public void onStart() {
        super.onStart();
        System.out.println("aquarium start");
    }

    @Override
    public void onStop() {
        super.onStop();
        paused = true;
        if (engine != null) {
            engine.pause();
        }
        System.out.println("aquarium stop");
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
        // The size comes from the renderer's surface frame, not the callback arguments, so both
        // callbacks report the same measurement.
        engine.onResize(renderer.getSurfaceWidth(), renderer.getSurfaceHeight());
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        engine.onResize(renderer.getSurfaceWidth(), renderer.getSurfaceHeight());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
    }
}
