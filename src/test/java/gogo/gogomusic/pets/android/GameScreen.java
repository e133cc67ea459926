package gogo.gogomusic.pets.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The phone's display for the game: Robolectric's surface gives no canvas and no size, so this
 * one draws into a bitmap of a landscape screen.
 */
@Implements(SurfaceView.class)
public class GameScreen extends ShadowSurfaceView {
    public static final int W = 1024, H = 700;
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public static class Holder extends FakeSurfaceHolder {
        final Bitmap frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        private int w = W, h = H;

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(frame);
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, w, h);
        }

        /** The system creates the surface once the window shows. */
        void create() {
            for (SurfaceHolder.Callback c : getCallbacks()) {
                c.surfaceCreated(this);
                c.surfaceChanged(this, 0, W, H);
            }
        }

        /** The window changes size. */
        public void resize(int width, int height) {
            w = width;
            h = height;
            for (SurfaceHolder.Callback c : getCallbacks()) {
                c.surfaceChanged(this, 0, w, h);
            }
        }
    }
}
