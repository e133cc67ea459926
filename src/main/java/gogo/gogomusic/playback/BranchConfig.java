/*
 * Loads which of up to 100 numbered branches are enabled from a config reader into a static flag
 * table. loadBranches must run before isBranchEnabled, which takes a 1-based branch number.
 */
package gogo.gogomusic.playback;

import gogo.gogomusic.pitch.XmlReader;

public class BranchConfig{
	

	private static boolean[] branchFlags;
	public static int branchCount;

	public static boolean isBranchEnabled(int _branchcount) {
		return branchFlags[_branchcount-1];
	}

	public static void loadBranches(XmlReader config_reader) {
		int i;
		branchFlags = new boolean[100];
		branchCount = 0;
		for (i = 0; i < 100; i++) {

			branchFlags[i] = true;
		}

		if (config_reader.hasElement("branch/t")) {

			int count = Integer.parseInt(FileUtils.readTextFrom(config_reader.openResource("branch/t")));
			branchCount = count;
			i = 1;
			while (i <= count) {

				// Branches up to the declared count that have no element are disabled. Branches
				// above the count stay enabled.
				if (!config_reader.hasElement("branch/b" + i)) {

					branchFlags[i - 1] = false;
				}
				i++;
			}
		}
	}
}
