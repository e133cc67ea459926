package gogo.gogomusic.player;

import gogo.gogomusic.pitch.DelayedActions;

import java.util.Hashtable;

/**
 * Notes that the host hands the player with a score (the "cmd" extra, "bar,text:bar,text"): each
 * text is shown once when the score view reports its bar.
 */
public class ActionDialog implements DelayedActions {
	private final PlayManager manager;
	private final Hashtable<Integer, String> actions = new Hashtable<Integer, String>();

	public ActionDialog(PlayManager manager) {
		this.manager = manager;
	}

	/**
	 * "a,1:b,2" gives {{"a","1"},{"b","2"}}; only the first comma of an item splits it. Null or
	 * empty input gives null.
	 */
	public static String[][] parse(String s) {
		if (s != null && s.length() > 0) {
			String[] words = s.split(":");
			String[][] rows = new String[words.length][2];
			for (int m = 0; m < rows.length; m++) {
				int n = words[m].indexOf(",");
				if (n < 0) {
					rows[m][0] = words[m];
					rows[m][1] = "";
					continue;
				}
				rows[m][0] = words[m].substring(0, n);
				rows[m][1] = words[m].substring(n + 1);
			}
			return rows;
		}
		return null;
	}

	public void addAction(int bar, String text) {
		actions.put(bar, text);
	}

	/** The score view reached a bar (or sent another event code); its note, if any, is shown. */
	public void post(int code, int value) {
		String text = actions.remove(code);
		if (text != null) {
			manager.showMessageLater(text);
		}
	}
}
