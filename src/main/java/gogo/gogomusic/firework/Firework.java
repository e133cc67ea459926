package gogo.gogomusic.firework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.jalrevex.ring.R;

import java.util.Random;
import java.util.Vector;

/**
 * ClassName:Firework
 *
 */
public abstract class Firework
{
	// the x position of the firework
	int posX = 30;
	// the y position of the firework, initialized as 30 meant to be a default
	// value
	int posY = 30;
	// the speed of the firework
	int speed = 30;
	// the radius of the explode period
	int size = 6;
	// the explode point
	final Point target = new Point();
	// the color of the firework
	int color;
	// the state of the current firework, 1 meant to be not yet explode, 2 meant
	// to be exploded, 3 meant to exist, 4 means dead, 5 means text
	public int state = 1;
	// the current running step of the firework , should't be a negative number
	public int step = 1;
	// the lifetime of the firework, after this it should be dead
	int lifetime;
	// contains the text that is to be displayed
	public String text = "";
	// the text's size
	public int textSize = 30;

	// length of explosion needs to be 4 times length of actual particles
	Particle[] particles = new Particle[200];

	Context context;

	/**
	 * Set by TrailLoader on its own thread. It stays null until loading ends, and update() doesn't
	 * move the rocket until then.
	 */
	volatile TrailAnimation trail = null;

	/**
	 * called by somewhere else to initialize the firework
	 * 
	 * @param c
	 * @param incomeColor
	 * @param incomeX
	 * @param incomeY
	 */
	public Firework(Context c, int incomeColor, int incomeX, int incomeY)
	{
		state = 1;
		step = 1;
		speed = 25;

		posX = incomeX;

		// The rocket always starts at y 800 and climbs. x starts equal to target.x.
		posY = 800;// 往头部走

		color = incomeColor;
		target.x = incomeX;// 某个位置
		target.y = incomeY;
		context = c;
		TrailLoader tr = new TrailLoader();
		tr.start();

		// nextInt(6) gives 0..5, so lifetime is 5..10 steps in state 3.
		lifetime = new Random().nextInt(6) + 5;// 5~10
	}

	/**
	 * Called by the animation thread to draw the firework on canvas
	 * 
	 * @param canvas
	 * @param fireworks
	 */
	public void draw(Canvas canvas, Vector<Firework> fireworks)
	{
		// State flow: 1 rises with trail, 2 explodes for one frame then goes to 5, 5 draws text
		// once then goes to 3, 3 advances particles until lifetime then flickers, 4 removes
		// itself.
		Paint paint = new Paint();
		paint.setColor(color);

		// 火箭状态通过Part画出来
		RectF rect = new RectF(posX, posY, posX + size, posY + size);

		// 画拖尾
		if (state == 1)
		{
			if (trail != null)
			{
				trail.draw(canvas, paint, posX, posY);
			}
		}

		if (state == 2)
		{
			canvas.drawOval(rect, paint);
			// explosion generated
			Particle[] temp = explode();
			particles = new Particle[temp.length];
			particles = temp;

			// drawing the actual explosion
			for (int i = 0; i < particles.length / 4; i++)
			{
				// Only the first quarter of explode()'s result is drawn in this frame.
				paint.setColor(particles[i].color);
				// 爆炸起来的小圆
				canvas.drawOval(
						new RectF(particles[i].x, particles[i].y,
								particles[i].x + 2, particles[i].y + 2), paint);
			}

			// The explosion is shown for a single frame.
			state = 5;


		} else if (state == 5)
		{
			// 俯视爆炸的状态
			if (!text.equals("") && textSize > 10)
			{
				// 画一次word
				int[][] matrix = textToMatrix(text, textSize);
				// Passes 1..4 draw the glyph at growing scales around the same centre, then a last
				// pass at scale 5. The matrix is square, so matrix.length centres both axes. With
				// textSize 30 and scale 5, the block is 150 px wide and starts at posX - 75.
				int maxMultiple = 5;
				int multiple;
				// get font with outlines by painting them with lots of poorly
				// painted stars
				for (multiple = 1; multiple < maxMultiple; multiple++)
				{
					// generate stars not dots
					int offsetX = (this.posX - (matrix.length * multiple) / 2);
					int offsetY = (this.posY - (matrix.length * multiple) / 2);
					paint.setColor(color);
					for (int x = 0; x < matrix.length; x++)
					{

						for (int y = 0; y < matrix[x].length; y++)
						{
							if (matrix[x][y] == 1)
								canvas.drawOval(new RectF(offsetX + multiple * x,
										offsetY + multiple * y, offsetX
												+ multiple * (x + 1), offsetY
												+ multiple * (y + 1)), paint);// 画点
						}
					}
				}
				// now paint them with better colors
				paint.setAlpha(Math.min(255, 20 + (int) (Math.random() * 255)));
				multiple = 5;
				int offsetX = (this.posX - (matrix.length * multiple) / 2);
				int offsetY = (this.posY - (matrix.length * multiple) / 2);
				for (int x = 0; x < matrix.length; x++)
				{

					for (int y = 0; y < matrix[x].length; y++)
					{
						if (matrix[x][y] == 1)
							canvas.drawOval(new RectF(offsetX + multiple * x,
									offsetY + multiple * y, offsetX + multiple
											* (x + 1), offsetY + multiple
											* (y + 1)), paint);
					}
				}
			}
			// Text appears only in the one frame of state 5.
			state = 3;

		} else if (state == 3)
		{
			// 第3状态

			if (step <= lifetime)
			{
				// step counts up from 1. FireworkView starts counting toward death once it reaches
				// 5.
				step++;
				particles = nextParticles();

				// draw the particles
				for (int i = 0; i < particles.length; i++)
				{
					paint.setColor(particles[i].color);
					// 改点为Particle
					canvas.drawOval(
							new RectF(particles[i].x, particles[i].y,
									particles[i].x + 2, particles[i].y + 2),
							paint);
				}
			}else // 当前消失的动画
			{
				// After lifetime, particles stay in place and flicker with random alpha until the
				// view sets state 4.
				for (int i = 0; i < particles.length; i++)
				{
					paint.setColor(particles[i].color);
					paint.setAlpha(Math.min(255, 20 + (int) (Math.random() * 255)));
					// 更新点为Particle
					canvas.drawOval(
							new RectF(particles[i].x, particles[i].y,
									particles[i].x + 2, particles[i].y + 2),
							paint);
				}
			}
		} else if (state == 4)
		{
			// dead
			synchronized (fireworks)
			{
				// The vector's lock is reentrant, so this also works when called from onDraw,
				// which already holds it.
				fireworks.remove(this);
			}
		}

	}

	/**
	 * Generate next step's particles, should only be called by the implement of
	 * Fire
	 * 
	 * @return
	 */
	public abstract Particle[] nextParticles();

	/**
	 * Renders word in bold white on a size×size black bitmap and returns 1 for every pixel that
	 * isn't pure black, including anti-aliased edges. Text wider than size is clipped. The first
	 * index is the pixel column, because getPixel takes (x, y) and draw reads matrix[x][y] with x
	 * horizontal.
	 */
	public int[][] textToMatrix(String word, int size)
	{
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK); // 1 bkground black

		Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
		// 设置画笔
		pt.setTextSize(size - 2);// 字体大小
		pt.setTypeface(Typeface.DEFAULT_BOLD);// 采用粗体
		pt.setColor(Color.WHITE);// 采用的颜色

		Paint.FontMetrics fm = pt.getFontMetrics();
		// The baseline sits near the bottom edge, raised by the gap between top and ascent.
		canvas.drawText(word, 0, size + fm.top - fm.ascent, pt); // 2 white text

		canvas.save();

		int[][] matrix = new int[size][size];
		for (int y = 0; y < size; y++)
		{
			for (int x = 0; x < size; x++)
			{
				int rgb = bitmap.getPixel(y, x);
				int r = Color.red(rgb);
				int g = Color.green(rgb);
				int b = Color.blue(rgb);
				if (r == 0 && g == 0 && b == 0)
				{ // 3 if black, else white
					matrix[y][x] = 0;
				} else
				{
					matrix[y][x] = 1;
				}
			}
		}

		return matrix;
	}

	/**
	 * Called by the draw to generate particles, should only be used by draw
	 * 
	 * @return
	 */
	public abstract Particle[] explode();

	/**
	 * Basic behavior of firework.
	 */
	public void update()
	{
		// Movement waits until the trail has loaded.
		if (trail == null)
		{
			// loading trail still in progress
		} else
		{
			// move rocket upwards
			posY -= speed;
			posX *= 1;

			// explode at target
			if (posY <= target.y)
			{
				posY = target.y;
			}

			if (posX <= target.x)
			{
				posX = target.x;
			}
		}
	}

	public boolean hasReachedTarget()
	{
		// posX starts at target.x, so this turns true once posY reaches target.y.
		return (posY <= target.y && posX <= target.x);
	}

	@Override
	public String toString()
	{
		return "该点现在得位置是x＝" + posX + ",y=" + posY + ",爆炸点是x=" + target.x
				+ ",y=" + target.y + "颜色是" + color;
	}

	/**
	 * Started by every constructor, so each firework loads its own six-frame looping trail off the
	 * calling thread.
	 */
	class TrailLoader extends Thread
	{
		public void run()
		{
			trail = new TrailAnimation(context, new int[] { R.drawable.trail1,
					R.drawable.trail2, R.drawable.trail3, R.drawable.trail4,
					R.drawable.trail5, R.drawable.trail6 }, true);
		}
	}

}
