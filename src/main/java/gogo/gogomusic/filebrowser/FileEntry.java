package gogo.gogomusic.filebrowser;

/**
 * An app of the app store list. The fields it shares with AppInfo carry, as AppListAdapter reads
 * them: label the name, versionName the version, category the size in KB, description the update
 * note, size the update state (0 download, 1 update, 2 latest, -1 other build).
 */
public class FileEntry extends AppInfo {
	public String apkUrl;
	public String iconUrl;
}
