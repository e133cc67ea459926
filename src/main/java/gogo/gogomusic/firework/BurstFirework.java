package gogo.gogomusic.firework;

import android.content.Context;

import java.util.Random;

/**
 * The firework that FireworkFactory creates: a burst of sparks flying out from the target in
 * rings, slowed and pulled down each step. type is the number of rings.
 */
public class BurstFirework extends Firework
{
	private final int rings;
	private float[] dx;
	private float[] dy;
	private float[] px;
	private float[] py;

	public BurstFirework(Context context, int color, int x, int y, int type)
	{
		super(context, color, x, y);
		rings = Math.max(1, type);
	}

	/**
	 * Four times as many sparks as nextParticles moves: draw shows the first quarter on the
	 * explosion frame.
	 */
	@Override
	public Particle[] explode()
	{
		int count = rings * 20;
		Random random = new Random();
		dx = new float[count];
		dy = new float[count];
		px = new float[count];
		py = new float[count];
		Particle[] result = new Particle[count * 4];
		for (int i = 0; i < result.length; i++)
		{
			int k = i % count;
			if (i < count)
			{
				double angle = 2 * Math.PI * k / 20 + random.nextDouble() * 0.2;
				float v = 4 + 3 * (k / 20);
				dx[k] = (float) (Math.cos(angle) * v);
				dy[k] = (float) (Math.sin(angle) * v);
				px[k] = target.x;
				py[k] = target.y;
			}
			Particle p = new Particle();
			p.x = target.x + (int) (dx[k] * (i / count));
			p.y = target.y + (int) (dy[k] * (i / count));
			p.color = color;
			result[i] = p;
		}
		return result;
	}

	@Override
	public Particle[] nextParticles()
	{
		if (dx == null)
		{
			explode();
		}
		Particle[] result = new Particle[dx.length];
		for (int k = 0; k < dx.length; k++)
		{
			px[k] += dx[k];
			py[k] += dy[k];
			dx[k] *= 0.9f;
			dy[k] = dy[k] * 0.9f + 0.5f;
			Particle p = new Particle();
			p.x = (int) px[k];
			p.y = (int) py[k];
			p.color = color;
			result[k] = p;
		}
		posX = target.x;
		posY = target.y;
		return result;
	}
}
