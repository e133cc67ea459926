package gogo.gogomusic.robot;

/**
 * Tells the running robot tour that the player's settings panel changed a value, so that the
 * tour step waiting for it goes on.
 */
public class RobotNotifier {

	public static void notifySettingsChanged() {
		RobotGuide.settingsChanged();
	}
}
