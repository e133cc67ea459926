package gogo.gogomusic.robot;

/**
 * Each callback receives SmartRobot's currentMessageId, which is reset to 0 once its message queue
 * is empty.
 */
public abstract class RobotEventListener
{
	/**
	 * 坐在人身上的按钮被点击时指向屏幕时触发
	 * 
	 * @param delay 该事件的标识
	 */
	public abstract void onPointerClick(int delay);

	/**
	 * 坐在人身上的按钮被点击时指向屏幕向走时触发
	 * 
	 * @param delay 该事件的标识
	 */
	public abstract void onLeftClick(int delay);
	
	/**
	 * 坐在人身上的按钮被点击时指向屏幕向右时触发
	 * 
	 * @param delay 该事件的标识
	 */
	public abstract void onRightClick(int delay);

	/**
	 * 人身上的按钮被长按时触发
	 * 
	 * @param delay 该事件的标识
	 */
	public abstract void onLongClick(int delay);

	/**
	 * 进入说话状态时出发，用于切换内容信息
	 * 
	 * @param delay 该事件的标识
	 */
	public abstract void onMessageAction(int delay);
}
