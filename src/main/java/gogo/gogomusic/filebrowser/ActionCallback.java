/*
 * Declares a single callback method, onAction, with no arguments and no result.
 */
package gogo.gogomusic.filebrowser;

public interface ActionCallback {

	/**
	 * 回调函数
	 */
	void onAction();
}
