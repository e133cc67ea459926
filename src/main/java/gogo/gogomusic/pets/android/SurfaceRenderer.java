/*
 * Carries out the game's drawing calls on a SurfaceView's Canvas. flush locks the canvas, has the
 * GameLoop render a frame through these draw methods, and posts the result. Only flush assigns the
 * canvas field, and the draw methods return early while it is null, as before the first flush or
 * after a failed lock. One Paint holds the colour and style for all calls; the text methods turn
 * antialiasing on, set a size and turn it off again.
 */
package gogo.gogomusic.pets.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.aquarium.GameLoop;
import app.aquarium.Graphics;

public class SurfaceRenderer implements Graphics {
    private GameLoop scene;
    private SurfaceHolder holder;
    private SurfaceView surfaceView;
    private Paint paint;
    /**
     * Holds the canvas from the latest lockCanvas; it is not cleared after posting.
     */
    private Canvas canvas;

    public SurfaceRenderer(SurfaceView view) {
        surfaceView = view;
        init();
    }

    private void init() {
        paint = new Paint();
        holder = surfaceView.getHolder();
    }

    @Override
    public void flush() {
        canvas = holder.lockCanvas(null);
        // The canvas is null when the surface isn't ready; with a locked canvas but no scene yet,
        // an unrendered canvas is posted.
        if (canvas != null && scene != null) {
            scene.render();
        } else {
            System.out.println("canvas null");
        }

        try {
            // Every successful lock is paired with unlockCanvasAndPost, even when nothing
            // rendered; a failure there is printed and swallowed.
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        } catch (Exception e) {
            System.out.println("unlock err");
        }
    }

    @Override
    public void drawRect(int x, int y, int w, int h) {
        if (canvas == null) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        // Width and height become the right and bottom edges Rect expects: (10, 20, 30, 40) covers
        // x 10 to 40 and y 20 to 60.
        canvas.drawRect(new Rect(x, y, x + w, y + h), paint);
    }

    public void setScene(GameLoop scene) {
        this.scene = scene;
    }

    @Override
    public void drawSprite(Object image, int x, int y) {
        if (canvas == null) {
            return;
        }
        canvas.drawBitmap((Bitmap) image, x, y, paint);
    }

    @Override
    public void drawSpriteRegion(Object image, int startX, int startY, int tileWidth, int tileHeight, int clip) {
        if (canvas == null) {
            return;
        }
        // clip is the source x offset in a horizontal strip: with tileWidth 32 and clip 64, the
        // third tile is copied from row 0, at the same size, to (startX, startY).
        canvas.drawBitmap((Bitmap) image, new Rect(clip, 0, clip + tileWidth, tileHeight), new Rect(startX, startY, startX
                + tileWidth, startY + tileHeight), paint);
    }

    @Override
    public void drawText(String str, int x, int y) {
        if (canvas == null) {
            return;
        }
        paint.setAntiAlias(true);
        paint.setTextSize(16);
        // Canvas.drawText puts y at the baseline, so the baseline is shifted 25 pixels below y;
        // the outline and shadow variants use 33 and 15 for their sizes.
        canvas.drawText(str, x, 25 + y, paint);
        paint.setAntiAlias(false);
    }

    public int getSurfaceHeight() {
        return holder.getSurfaceFrame().height();
    }

    @Override
    public void fillRect(int x, int y, int w, int h) {
        if (canvas == null) {
            return;
        }
        // The STROKE style draws only the outline; drawRect is the variant that uses FILL.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(new Rect(x, y, x + w, y + h), paint);
    }

    @Override
    public void drawOutlineText(String text, int x, int y) {
        if (canvas == null) {
            return;
        }
        paint.setAntiAlias(true);
        paint.setTextSize(25);
        canvas.drawText(text, x, y + 33, paint);
        paint.setAntiAlias(false);
    }

    public int getSurfaceWidth() {
        return holder.getSurfaceFrame().width();
    }

    @Override
    public void drawShadowText(String str, int x, int y) {
        if (canvas == null) {
            return;
        }
        paint.setAntiAlias(true);
        paint.setTextSize(12);
        canvas.drawText(str, x, y + 15, paint);
        paint.setAntiAlias(false);
    }

    @Override
    public void setColor(int argb) {
        // Forces alpha to 255, so any alpha passed in is ignored: 0x00FF0000 draws opaque red.
        paint.setColor(0xFF000000 | argb);
    }
}
