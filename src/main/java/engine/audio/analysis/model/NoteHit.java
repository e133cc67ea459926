package engine.audio.analysis.model;

/**
 * A note heard or held: its index (0 = A0), the frequency it was heard at, how many more frames
 * it counts, and whether it is sounding now.
 */
public class NoteHit {
	public int note;
	public double frequency;
	public int ttl;
	public boolean active;
}
