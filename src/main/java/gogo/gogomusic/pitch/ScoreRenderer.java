package gogo.gogomusic.pitch;

import java.util.Vector;

/**
 * The view's second output (the keyboard images that setOutputData hands in with the player
 * surface): it keeps the notes the cursor has selected and the play position the views report
 * while they scroll, and asks the surface for a frame. It draws the keyboard hint in plain fills;
 * the roles of the images handed in are not in the code that calls it.
 */
public class ScoreRenderer {
    private Canvas2 canvas;
    private Object[] images;
    private final Vector<NoteEvent> shownNotes = new Vector<NoteEvent>();
    private float progress;
    private int index;
    private int tick;
    private int width;
    private int height;
    private int originX;
    private int originY = -1;

    public void attach(Canvas2 canvas, Object[] images) {
        this.canvas = canvas;
        this.images = images;
    }

    public void showNotes(Vector<NoteEvent> notes) {
        this.shownNotes.addAll(notes);
    }

    public void hideNotes(Vector<NoteEvent> notes) {
        this.shownNotes.removeAll(notes);
    }

    public Vector<NoteEvent> getShownNotes() {
        return this.shownNotes;
    }

    public void render(float progress, int index, BaseScoreView view) {
        this.progress = progress;
        this.index = index;
    }

    // A position past every page (the views pass 10000) marks the item as finished.
    public void renderWithOverlay(float position, int index, int overlay, BaseScoreView view) {
        this.render(position, index, view);
    }

    public void requestFrame(BaseScoreView view) {
        if (this.canvas != null) {
            this.canvas.drawFrame();
        }
    }

    public void onTick(int tick) {
        this.tick = tick;
    }

    public void setRange(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void stop() {
        this.shownNotes.clear();
    }

    public void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    /**
     * Draws the 88 keys (key 0 is A0, as in PitchAnalyzer's tables) from the origin down to the
     * bottom of the view and across its width, with the keys of the shown notes lit: left-hand
     * notes (state 1) red, the others blue. Nothing is drawn before an origin is set.
     */
    public void drawKeyboard() {
        if (this.canvas == null || this.originY < 0) {
            return;
        }
        int keyWidth = this.canvas.getViewWidth() / 52;
        int keyHeight = this.canvas.getViewHeight() - this.originY;
        int[] colours = new int[88];
        for (Object shown : this.shownNotes.toArray()) {
            NoteEvent note = (NoteEvent) shown;
            if (note.targetPitch >= 0 && note.targetPitch < 88) {
                colours[note.targetPitch] = note.state == 1 ? 0xFC9D9B : 0x94E1FF;
            }
        }
        this.canvas.setColor(0x808080);
        this.canvas.fillRect(this.originX, this.originY, keyWidth * 52, keyHeight);
        for (int pass = 0; pass < 2; pass++) {
            // White keys first, then the black ones over the border after the white key before.
            int x = this.originX;
            for (int key = 0; key < 88; key++) {
                int step = (key + 9) % 12;
                boolean black = step == 1 || step == 3 || step == 6 || step == 8 || step == 10;
                if (!black) {
                    if (pass == 0) {
                        this.canvas.setColor(colours[key] != 0 ? colours[key] : 0xFFFFFF);
                        this.canvas.fillRect(x, this.originY, keyWidth - 1, keyHeight);
                    }
                    x += keyWidth;
                } else if (pass == 1) {
                    this.canvas.setColor(colours[key] != 0 ? colours[key] : 0x000000);
                    this.canvas.fillRect(x - keyWidth / 3, this.originY, keyWidth * 2 / 3, keyHeight * 3 / 5);
                }
            }
        }
    }

    public void release() {
        this.stop();
        this.canvas = null;
        this.images = null;
    }
}
