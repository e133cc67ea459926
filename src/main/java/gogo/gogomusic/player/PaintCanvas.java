/*
 * Draws the playback view on an Android SurfaceView and relays the engine's callbacks to the
 * PlayManager. drawFrame locks the surface canvas into a field, lets the song's renderer draw
 * through the primitive methods here, and posts the canvas in a finally block. Static counters
 * shared by all instances track frames since the last state-5 start and whether the options prompt
 * has been shown. getViewHeight and getViewWidth derive the logical drawing size from device
 * settings and AppConfig flags.
 */
package gogo.gogomusic.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalrevex.ring.R;

import app.usb.UsbMidi;
import app.device.link.SharedState;
import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.pitch.Canvas2;
import gogo.gogomusic.pitch.ConfirmAction;
import gogo.gogomusic.pitch.PlaybackEngine;

public class PaintCanvas extends SurfaceView implements Canvas2, SurfaceHolder.Callback {
    private PlayManager playActivity;

    private SurfaceHolder holder;

    private AlertDialog.Builder dialogBuilder;

    private Canvas canvas;

    private Paint paint;
    private PlaybackEngine song;

    private Rect srcRect;
    private Rect dstRect;
    private Rect drawRect;

    private int viewMode;
    
    /**
     * Static, so the last computed size is shared by every instance, and getViewHeight may return
     * a cached screenHeight.
     */
    private static int screenWidth;
    private static int screenHeight;

    public PaintCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.srcRect = new Rect(0, 0, 0, 0);
        this.dstRect = new Rect();
        this.drawRect = new Rect();

        holder = getHolder();

        paint = new Paint();

        holder.addCallback(this);
        holder.setKeepScreenOn(true);

        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle( R.string.string_play_erase );
    }

    long startTime = 0;

    /**
     * Frames counted by onFrame since the last state 5; getIsPrepareOver turns true once seven
     * frames have passed.
     */
    private static int prepareCount = 0;

    public static boolean getIsPrepareOver() {
        if (prepareCount > 6) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void drawFrame() {
        if (song == null) {
            return;
        }

        try {
            if (viewMode == 1) {
                canvas = holder.lockCanvas();
            } else {
                if (song.getRenderer().hasActiveView()) {
                    canvas = holder.lockCanvas();
                } else {
                    canvas = holder.lockCanvas();
                }
            }

            if (canvas != null) {
                // The song is suspended while the renderer draws, then resumed after the origin is
                // set and rendered again.
                song.suspend();

                song.getRenderer().render();

                // Origin y is height minus 60 in view mode 1 or when the flag is not 3; with flag
                // 3 it is height minus 112 on views taller than 680 (720 gives 608), otherwise a
                // fixed 500.
                if (song.getRenderer().hasActiveView()) {
                    if (viewMode == 1) {
                        song.getRenderer().setOrigin(0, getViewHeight() - 60);

                        song.resume();

                        song.getRenderer().renderAll();
                    } else {
                        if (PlaybackEngine.getFlag() == 3){
                            if (getViewHeight() > 680){
                                song.getRenderer().setOrigin(0, getViewHeight() + 60 - 172);
                            } else {
                                song.getRenderer().setOrigin(0, 500);
                            }
                        } else {
                            song.getRenderer().setOrigin(0, getViewHeight() - 60);
                        }


                        song.resume();

                        song.getRenderer().render();
                    }
                }
            } else {
                System.err.println("no paint");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                // Posting runs even after an exception so the locked surface is released; its own
                // failure is only printed.
                holder.unlockCanvasAndPost(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void notifyTick(int tick) {
        playActivity.updateProgress();
    }

    @Override
    public void sendEvent(int code, int pitch) {
        playActivity.getActionQueue().post(code, pitch);
    }

    @Override
    public void fillRect(int x, int y, int w, int h) {
        if (canvas != null) {
            drawRect.set(x, y, x + w, y + h);
            canvas.drawRect(drawRect, paint);
        }
    }

    @Override
    public void drawBitmap(Object image, int x, int y) {
        if (canvas != null) {
            canvas.drawBitmap((Bitmap) image, x, y, paint);
        }
    }

    @Override
    public void drawBitmapRegion(Object bmp, int x, int y, int w) {
        if (canvas != null) {
            Bitmap bitmap = (Bitmap)bmp;

            // Copies the leftmost w columns at full height, unscaled: w 40 on a 20-high bitmap at
            // (10, 5) maps (0, 0, 40, 20) to (10, 5, 50, 25).
            srcRect.set(0, 0, w, bitmap.getHeight());
            dstRect.set(x, y, x + w, y + bitmap.getHeight());
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        }
    }

    @Override
    public void showStatus(String s) {
        playActivity.showMessageLater(s);
    }

    @Override
    public void drawText(String s, int x, int y) {
        if (canvas != null) {
            // Anti-aliasing is on only for text and reset afterwards; the 16 px text size stays on
            // the shared paint.
            paint.setAntiAlias( true );
            paint.setTextSize( 16);
            canvas.drawText(s, x, y, paint);
            paint.setAntiAlias( false );
        }
    }




    @Override
    public void showConfirmDialog(String s, final ConfirmAction action) {
        // One builder is reused, so each call replaces the message and both buttons; Cancel only
        // dismisses.
        dialogBuilder.setMessage( s );

        dialogBuilder.setPositiveButton( R.string.string_main_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                action.confirm();
            }
        } );

        dialogBuilder.setNegativeButton( R.string.string_main_cancel, null );
        dialogBuilder.show();
    }

    @Override
    public void onFinish() {
        playActivity.onPlayFinished();
    }

    @Override
    public void onStateChanged(int state) {
        // State 5 records the start time and resets the frame counter and options flag; state 0
        // passes the elapsed milliseconds divided by 6 to onFinish, so 6000 ms gives 1000.
        if (state == 5) {
            startTime = System.currentTimeMillis();
            playActivity.onFinish(state, 0);

            prepareCount = 0;
            tickStarted = false;
        } else if (state == 0) {
            startTime = System.currentTimeMillis() - startTime;
            startTime = startTime / 6;
            playActivity.onFinish(state, startTime);
        }
    }

    @Override
    public void drawThickLine(int x0, int y0, int x1, int y1) {
        // Three one-pixel lines at y-1, y and y+1 give a three-pixel stroke.
        canvas.drawLine(x0, y0, x1, y1, paint);
        canvas.drawLine(x0, y0 - 1, x1, y1 - 1, paint);
        canvas.drawLine(x0, y0 + 1, x1, y1 + 1, paint);
    }

    @Override
    public void seekTo(final int time) {
        playActivity.handleCommand(time);
    }

    @Override
    public boolean isPlaying() {
        return playActivity.demoPlaying;
    }

    private static boolean tickStarted = false;

    @Override
    public void onFrame() {
        // The first frame after a reset is only counted; onTick runs from the second frame on.
        if (prepareCount > 0) {
            playActivity.onTick();
        }

        prepareCount++;

        // The options prompt is shown at most once per start, until state 5 clears tickStarted.
        if (UsbMidi.stopRequested) {
            if (!tickStarted) {
                tickStarted = true;
                playActivity.showOptions();
            }
        }
    }

    @Override
    public int getMIDIDelayTick() {
        // the hundreds digit of the device setting selects the delay
        int msecs = SettingDevice.versionCode;
        // For example 2134 / 100 gives 21 and 21 % 10 gives 1, so the delay is 22 ticks; every
        // other digit gives 0.
        msecs /= 100;
        msecs %= 10;

        switch (msecs) {
            case 1: return 22;
            case 0:
                int height = getViewHeight();
                return 0;
        }

        return 0;
    }

    @Override
    public int getTickerLinePos() {
        return playActivity.settings.startIndex;
    }

    public void setActivityPlayForm(PlayManager playActivity1) {
        playActivity = playActivity1;
    }

    @Override
    public void setColor(int back) {
        // Forces full alpha so any RGB value draws opaque: 0x336699 becomes 0xff336699.
        this.paint.setColor(0xff000000 | back);
    }

    public void setSong(PlaybackEngine song1) {
        this.song = song1;
    }

    public void setViewMode(int value) {
        this.viewMode = value;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public int getViewHeight() {
        // With SharedState.enabled a fixed or shorter-side height can be returned before any other
        // rule; when none of its cases match, the rules below apply.
        if (SharedState.enabled) {
            if (AppConfig.flagP || AppConfig.flagO) {
                return SettingDevice.getShorterSide();
            } else if (SettingDevice.getShorterSide() > 1000) {
                return 1320;
            } else if (AppConfig.maxWidth > 800) {
                return 748;
            }
        }

        // When defaultLevel reaches maxSlots, view mode 1 gets 752 and other modes reuse the
        // cached height, reading the shorter side only while it is still 0.
        if (AppConfig.defaultLevel >= AppConfig.maxSlots) {
            if (viewMode == 1) {
                return 752;
            }

            if (screenHeight == 0) {
                screenHeight = SettingDevice.getShorterSide();
            }

            return screenHeight;
        }

        // Otherwise the height is recomputed on each call: the full shorter side in view mode 1 or
        // when the song is muted, else the shorter side less 90 on OEM editions whose longer side
        // exceeds 800, or less 60 (720 gives 660). song must be set here.
        if (viewMode == 1 || song.isMuted()) {
            screenHeight = SettingDevice.getShorterSide();
        } else {
            if (AppConfig.oemEdition && SettingDevice.getLongerSide() > 800) {
                screenHeight = SettingDevice.getShorterSide() - 90;
            } else {
                screenHeight = SettingDevice.getShorterSide() - 60;
            }
        }

        return screenHeight;
    }

    @Override
    public int getViewWidth() {
        // Returns 1280 only with SharedState enabled, a shorter side of at most 1000 and maxWidth
        // above 800; otherwise the longer side, also stored in screenWidth.
        if (SharedState.enabled) {
            if (SettingDevice.getShorterSide() <= 1000) {
                if (AppConfig.maxWidth > 800) {
                    return 1280;
                }
            }
        }

        screenWidth = SettingDevice.getLongerSide();
        return screenWidth;
    }
}
