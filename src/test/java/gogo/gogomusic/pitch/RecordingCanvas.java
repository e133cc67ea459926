/*
 * Canvas2 for tests that draws nothing. It logs drawing and status calls as short strings, and
 * keeps seek commands and state changes in their own lists. It counts frames and reports a fixed
 * 1280x800 view with no MIDI delay.
 */
package gogo.gogomusic.pitch;

import java.util.ArrayList;
import java.util.List;

/** Test surface: records what the score views draw and what they ask of the player screen. */
class RecordingCanvas implements Canvas2 {
    /**
     * Entries such as "fill", "bitmap" or "color ffffff"; tests count and search them by exact
     * text.
     */
    final List<String> calls = new ArrayList<String>();
    final List<Integer> commands = new ArrayList<Integer>();
    final List<Integer> states = new ArrayList<Integer>();
    int frames;

    public void drawFrame() { frames++; }
    public void notifyTick(int tick) { }
    public void sendEvent(int code, int value) { calls.add("event " + code); }
    public void fillRect(int x, int y, int w, int h) { calls.add("fill"); }
    public void drawBitmap(Object sprite, int x, int y) { calls.add("bitmap"); }
    public void drawBitmapRegion(Object sprite, int x, int y, int w) { calls.add("bitmap"); }
    public void showStatus(String text) { calls.add("status " + text); }
    public void drawText(String text, int x, int y) { calls.add("text " + text); }
    /**
     * Confirms at once, so any action behind a confirm dialog runs synchronously inside the call.
     */
    public void showConfirmDialog(String text, ConfirmAction action) { action.confirm(); }
    public void onFinish() { calls.add("finish"); }
    public void onStateChanged(int state) { states.add(state); }
    public void drawThickLine(int x0, int y0, int x1, int y1) { calls.add("line"); }
    public void seekTo(int command) { commands.add(command); }
    public boolean isPlaying() { return false; }
    public void onFrame() { }
    /**
     * Integer.toHexString drops leading zeros, so 0x00ff00 logs as "color ff00"; tests must match
     * that form.
     */
    public void setColor(int rgb) { calls.add("color " + Integer.toHexString(rgb)); }
    public int getTickerLinePos() { return 0; }
    public int getViewHeight() { return 800; }
    public int getViewWidth() { return 1280; }
    public int getMIDIDelayTick() { return 0; }
}
