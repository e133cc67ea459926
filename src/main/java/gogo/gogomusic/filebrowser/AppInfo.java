/*
 * Holds public fields describing an app: label, package, path, icon, version, category,
 * description, author and size.
 */
package gogo.gogomusic.filebrowser;

import android.graphics.drawable.Drawable;

public class AppInfo {
	public String versionName;
	public String category;
	public String description;
	public String author;
	public Drawable icon;
	public String label;
	public String path;
	public String packageName;
	public int size;
}
