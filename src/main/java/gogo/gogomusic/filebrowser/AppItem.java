package gogo.gogomusic.filebrowser;

import android.graphics.drawable.Drawable;

/**
 * 应用项的数据结构
 */
public class AppItem {
	
	// 文件路径
	public String path;
	
	// 包名
	public String packageName;

	// 应用名称
	public String label;

	// 应用图标
	public Drawable icon;

}
