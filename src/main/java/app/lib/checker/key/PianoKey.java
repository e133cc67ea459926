package app.lib.checker.key;

/**
 * The key that started smart play: index 0 is A0 (MIDI note 21).
 */
public class PianoKey {
	public int index;
}
