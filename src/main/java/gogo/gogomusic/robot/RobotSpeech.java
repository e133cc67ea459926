/*
 * Holds the state of one robot animation step: speech text typed out a character at a time, a
 * music loop, a pointer, a walk or a flight toward a target point. The constructor reads the
 * values array according to the type code, and tickFrame, gated by the interval, counts up to
 * countLimit and sets the done flag. The frame tables are static and shared by all instances, so
 * loadFrames must run before any step is built or drawn. Frame indices start at -1, and each
 * get*Frame method returns 0 until its animation has advanced.
 */
package gogo.gogomusic.robot;

import com.jalrevex.ring.R;

public class RobotSpeech{
	
	private static int [] speakFrames;//说话动画
	private static int [] walkFrames;//走路动画
	private static int [] musicFrames;//弹琴动画
	private static int [] flyFrames;//飞行动画
	private static int [] pointerFrames;//指示动画
	private static int [] yuanFrames;//转圈动画
	private int speakIndex=-1;//说话动画计数
	private int walkIndex=-1;//走路动画计数
	private int musicIndex=-1;//弹琴动画计数
	private int flyIndex=-1;//飞行动画计数
	private int pointerIndex=-1;//指示动画计数
	private int yuanIndex=-1;//转圈动画计数
	/**
	 * charCount counts ticks or characters typed. A countLimit of 0 means the step never completes
	 * by itself.
	 */
	private int charCount=0,countLimit=0;//说话文本计数
	private int maxX,maxY,direction;//飞行最大坐标,方向
	private boolean done=false;
	private int interval=1;//动画间隔计数
	private int tick=0;//间隔计数
//===========================================实例变量====================================================
	private String title;//标题文本
	private String hint;//对话文本
	private String text;//显示文本
	public int[] anchor;//指示精灵的点描述对象
	public int type;//精灵类型
	public int delay;//延迟值
	public int completeCount=0;//完成计数
	public boolean textVisible;//是否可见
	public int extraValue;//额外值
	public boolean forceShow;//是否强制显示
	/**
	 * For each type the values array must hold the listed entries in order, or a cast or index
	 * error is thrown.
	 */
	public RobotSpeech(int type,Object[] values,int delay){
		this.type=type;
		this.delay=delay;
		if(this.type==10){
			text=(String)values[0];
			title=(String)values[1];
			hint=(String)values[2];
			countLimit=text.length();
			interval=2;
			// A title, hint or delay makes the speech wait: a zero limit stops tickFrame from ever
			// setting done, until release sets the limit to 1.
			if(title!=null || hint!=null || delay>0)countLimit=0;
		}else if(this.type==60){
			text=(String)values[0];
			title=(String)values[1];
			hint=(String)values[2];
			pointerIndex=(Integer)values[3];//动画帧
			anchor=(int[])values[4];
			countLimit=text.length();
			interval=2;
			if(title!=null || hint!=null || delay>0)countLimit=0;
		}
		else if(this.type==20)
		{
			// Requires loadFrames first; for example, 3 repeats times 4 music frames gives a limit
			// of 12 ticks.
			countLimit=((Integer)values[0]).intValue()*musicFrames.length;
			interval=3;
		}
		else if(this.type==40)
		{
			pointerIndex=(Integer)values[0];
			anchor=(int[])values[1];
		}
		else if(this.type==30)
		{
			maxX=((int[])values[0])[0];
			maxY=((int[])values[0])[1];
		}
		else if(this.type==70)
		{
			// A limit of 1 completes the step on its first counted tick.
			countLimit=1;
		}
		else if(this.type==50)
		{
			direction=(Integer)values[0];
			maxX=((int[])values[1])[0];
			maxY=((int[])values[1])[1];
		}
		else if(this.type==80)
		{
			countLimit=1;
			extraValue=(Integer)values[0];
		}
		else if(this.type==90)
		{
			countLimit=1;
			forceShow=(Boolean)values[0];
		}
		else if(this.type==100)
		{
			countLimit=1;
		}
	}
	
	
	
	//加载动画序列
	public static void loadFrames()
	{
		//说话动画
		speakFrames=new int[3];
		speakFrames[0]=R.drawable.robot_speek1;
		speakFrames[1]=R.drawable.robot_speek2;
		speakFrames[2]=R.drawable.robot_speek3;
		//走路动画
		walkFrames=new int[2];
		walkFrames[0]=R.drawable.robot_walk1;
		walkFrames[1]=R.drawable.robot_walk2;
		//弹琴动画
		musicFrames=new int[4];
		musicFrames[0]=R.drawable.robot_music1;
		musicFrames[1]=R.drawable.robot_music2;
		musicFrames[2]=R.drawable.robot_music3;
		musicFrames[3]=R.drawable.robot_music4;
		//飞行动画
		flyFrames=new int[7];
		flyFrames[0]=R.drawable.robot_fly6;
		flyFrames[1]=R.drawable.robot_fly5;
		flyFrames[2]=R.drawable.robot_fly4;
		flyFrames[3]=R.drawable.robot_fly3;
		flyFrames[4]=R.drawable.robot_fly2;
		flyFrames[5]=R.drawable.robot_fly1;
		flyFrames[6]=R.drawable.robot_fly0;

		//手指
		pointerFrames=new int[4];
		pointerFrames[0]=R.drawable.robot_pointer_lt;
		pointerFrames[1]=R.drawable.robot_pointer_lb;
		pointerFrames[2]=R.drawable.robot_pointer_rt;
		pointerFrames[3]=R.drawable.robot_pointer_rb;
	
		//原地转圈圈
		yuanFrames=new int[2];
		yuanFrames[0]=R.drawable.robot_yuan2;
		yuanFrames[1]=R.drawable.robot_yuan1;
	}
	//飞翔状态
	private void nextFlyFrame()
	{
		flyIndex++;
		// The flight animation stops on its last frame instead of looping; prevFlyFrame likewise
		// stops at frame 0.
		if(flyIndex>=flyFrames.length)flyIndex=flyFrames.length-1;
	}
	//弹琴状态
	private void nextMusicFrame()
	{
		musicIndex++;
		if(musicIndex>=musicFrames.length)musicIndex=0;
	}
	//原地旋转播放
	private void nextYuanFrame()
	{
		yuanIndex++;
		if(yuanIndex>=yuanFrames.length)yuanIndex=0;
	}
	//说话状态
	private void nextSpeakFrame()
	{
		speakIndex++;
		if(speakIndex>=speakFrames.length)speakIndex=0;
	}
	//走路播放
	private  void nextWalkFrame()
	{
		walkIndex++;
		if(walkIndex>=walkFrames.length)walkIndex=0;
	}
	private void prevFlyFrame()
	{
		flyIndex--;
		if(flyIndex<0)flyIndex=0;
	}
	public int getIdleFrame(){
		return speakFrames[0];
	}
	/**
	 * Moves 30 px on both axes per call, clamped to the target. From (0,0) toward (100,40) it goes
	 * (30,30), (60,40), (90,40), (100,40), and then done is set. Direction 0 plays the flight
	 * frames forward; any other value plays them backward.
	 */
	public int[] stepPosition(int x,int y) {
		int end=30;
		if(direction==0)
		{
			nextFlyFrame();
		}
		else
		{
			prevFlyFrame();
		}
		x+=end;
		y+=end;
		if(x>maxX)x=maxX;
		if(y>maxY)y=maxY;
		if(x==maxX && y==maxY)
		done=true;
		return new int[]{x, y};
	}
	public int getFlyFrame() {
		if(flyIndex>=0)return flyFrames[flyIndex];
		return 0;
	}
	public  int[] walkPosition(int x,int y)
	{

		int end=30;
		x+=end;
		y+=end;
		if(x>maxX)x=maxX;
		if(y>maxY)y=maxY;
		if(x==maxX && y==maxY)done=true;
		nextWalkFrame();
		return new int[]{x,y};
	}
	public boolean isAtEnd() {
		return done;
	}
	public String getTitle() {
		return textVisible?title:null;
	}
	public int getMusicFrame()
	{
		if(musicIndex>=0)return musicFrames[musicIndex];
		return 0;
	}
	public int getPointerFrame()
	{
		if(pointerIndex>=0)return pointerFrames[pointerIndex];
		return 0;
	}
	public int getYuanFrame()
	{
		if(yuanIndex>=0)return yuanFrames[yuanIndex];
		return 0;
	}
	public String getHint() {
		return textVisible?hint:null;
	}

	public int getSpeakFrame() {
		if(speakIndex>=0)return speakFrames[speakIndex];
		return 0;
	}

	public int getWalkFrame()
	{
		if(walkIndex>=0)return walkFrames[walkIndex];
		return 0;
	}
	public void advanceMusic() {
		nextMusicFrame();
	}
	public String nextSpeakText() {
		nextSpeakFrame();
		// Types a growing prefix of the text. Once more than 33 characters are shown, the first 33
		// are dropped and typing restarts at one character. When the whole text is shown or the
		// step is done, completeCount is bumped and the title and hint become visible.
		if(charCount<text.length() && !done)
		{
			if(charCount>33)
			{
				charCount=1;
				text=text.substring(33);
			}
			return text.substring(0, charCount);
		}
		else
		{
			completeCount++;
			textVisible=true;
			return text;
		}
	}
	public String nextTextStep()
	{
		nextSpeakFrame();
		// Same typing as nextSpeakText, but it also spins the turning animation.
		nextYuanFrame();
		if(charCount<text.length() && !done)
		{
			if(charCount>33)
			{
				charCount=1;
				text=text.substring(33);
			}
			return text.substring(0, charCount);
		}
		else
		{
			completeCount++;
			textVisible=true;
			return text;
		}
	}
	public void hold()
	{
		countLimit=0;
	}

	public void release()
	{
		countLimit=1;
	}

	public boolean tickFrame()
	{
		boolean matched=false;
		// With interval 2, calls go tick 0 (counted), then 1 (skipped), then 2 (counted and
		// reset), so a count happens every second call. A 10-character speech is done after 20
		// calls.
		if(tick%interval==0)
		{
			tick=0;
			if(++charCount>=countLimit && countLimit>0)done=true;
			matched=true;
		}
		tick++;
		return matched;
	}


	
}
