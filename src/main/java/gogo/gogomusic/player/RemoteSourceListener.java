package gogo.gogomusic.player;

/**
 * What the remote accompaniment source (shared and remote modes, which this program never turns
 * on) reports back to: the player screen.
 */
public class RemoteSourceListener {
	final ActivityPlayForm playForm;

	public RemoteSourceListener(ActivityPlayForm playForm) {
		this.playForm = playForm;
	}
}
