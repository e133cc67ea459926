package gogo.gogomusic.firework;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.SettingDevice;

import java.util.Random;
import java.util.Vector;

/**
 * Redraws continuously. A background thread adds, moves and retires fireworks every 80 ms until
 * running is false.
 */
public class FireworkView extends View
{
	private Vector<Firework> fireworks = new Vector<Firework>();// 焰火对象
	private FireworkFactory factory = null; // 构造焰火对象
	private boolean large = false; // 焰火范围标记（大范围，小范围）
	/**
	 * Static, so each loadSounds call replaces the manager for every view.
	 */
	public static SoundManager sounds; // 音频文件加载

	volatile boolean running = true; // 运行线程标记
	Context context; // 上下文环境

	/**
	 * Constructs new instance of FireworkView.
	 */

	public FireworkView(Context c)
	{
		super(c);

		this.factory = new FireworkFactory();

		this.context = c;

		loadSounds(context);// 构造时即加载好声音所需文件

		AnimationThread thread = new AnimationThread();
		thread.start();
	}

	/**
	 * Loads sounds, needs to be run early in activity lifecycle.
	 * 
	 * @param c
	 *            app context
	 */
	public static void loadSounds(Context c)
	{
		// Slot numbers are the keys play() uses: 1 is played at each explosion, 3 for small shows,
		// 4 for large.
		sounds = new SoundManager();
		sounds.init(c);
		sounds.load(c, R.raw.up, 0);
		sounds.load(c, R.raw.blow, 1);
		sounds.load(c, R.raw.multiple, 2);
		sounds.load(c, R.raw.sr_cycle, 3);
		sounds.load(c, R.raw.sr_dance, 4);
	}

	/**
	 * Sets fireworks to display in large or small area.
	 * 
	 * @param startLarge
	 *            area
	 */
	public void setLarge(boolean startLarge)
	{
		large = startLarge;
	}

	/**
	 * Called by the Android graphics thread or by the root view. Draws current
	 * state of fireworks on screen. Extends empty method in View class.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{

		super.onDraw(canvas);


		// Same lock as the animation thread and Firework's self-removal.
		synchronized (fireworks)
		{
			for (int j = 0; j < fireworks.size(); j++)
			{
				Firework firework = fireworks.get(j);
				firework.draw(canvas, fireworks);
			}
		}

		/**
		 * Calling invalidate schedules the view to be redrawn again, which
		 * keeps the animation running.
		 */
		invalidate();
	}

	/**
	 * Sets to run the animation thread or pause it.
	 * 
	 * @param runAnimation
	 */
	public void setRunning(boolean runAnimation)
	{
		this.running = runAnimation;

	}

	/**
	 * Inner class responsible for internally changing the state of
	 * Firework objects.
	 */
	class AnimationThread extends Thread
	{

		private int counter = 0;

		public void run()
		{
			// Targets scale with density. At density 2, x is 0..599 and y is 50..949.
			int densitySideBound = (int) (450 * SettingDevice.getDensity());
			int densityWidthBound = (int) (300 * SettingDevice.getDensity());
			while (running)
			{
				try
				{
					Thread.sleep(80);// 休眠
				} catch (Exception e)
				{
					System.out.println(e);
				}
				synchronized (fireworks)
				{
					// Trims in batches of 10 until at most 50 remain.
					while (fireworks.size() > 50)
					{
						for (int i = 0; i < 10; i++)
						{
							fireworks.remove(i);
						}
					}

					// 通过Factory去构造Firework
					int uplimit = 2;
					if (large)
						uplimit = 6;
					// Adds at most one firework per tick, so the count tops out at 3, or 7 when
					// large.
					if (fireworks.size() <= uplimit)
					{
						int type = 2;
						if (large)
							type = 5;

						Random r = new Random();
						Firework fw = factory.create(context, type, r.nextInt(densityWidthBound),
								r.nextInt(densitySideBound) + 50);
						fireworks.add(fw);
					}
				}

				synchronized (fireworks)
				{
				for (int i = 0; i < fireworks.size(); i++)
				{
					Firework fw = fireworks.get(i);
					
					if (fw.state == 1 && !fw.hasReachedTarget())
					{
						// rockets still moving upwards
						fw.update();
					} else
					{

						// A state-1 rocket reaching this branch has hit its target. It is switched
						// to exploding and its sounds play once.
						if (fw.state == 1 && fw.state != 2)
						{
							// 改变焰火state为2，即到了发射的位置确定的点，进行Part操作
							fw.state = 2;
							// play firework sound
							sounds.play(1, 0, (float) 0.5);
							if (large)
							{
								sounds.play(4, 0, (float) 1);
							} else
							{
								sounds.play(3, 0, (float) 1);
							}

							System.out.println("firework");
						} else
						{
							// 状态和1过来 且fw点到了指定位置
							if (fw.state == 2)
							{
							}
						}
					}

				
					
					//控制焰火规模大小
					if (fw.step >= 5)
					{
						// One counter serves the whole thread. Every firework at step 5 or more
						// bumps it, and whichever one finds it at 10 is marked dead.
						if (counter >= 10)
						{
							fw.state = 4;
							counter = 0;
						}
						else
							counter++;
					}
				}
				}
			}
		}
	}
}
