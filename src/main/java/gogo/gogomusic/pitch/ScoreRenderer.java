package gogo.gogomusic.pitch;

import java.util.Vector;

/**
 * The view's second output (the keyboard images that setOutputData hands in with the player
 * surface): it keeps the notes the cursor has selected and the play position the views report
 * while they scroll, and asks the surface for a frame. How it draws is not in the code that
 * calls it.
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

    public void release() {
        this.stop();
        this.canvas = null;
        this.images = null;
    }
}
