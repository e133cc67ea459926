/*
 * Holds one dot's screen position and color, which Firework's draw reads to paint a small oval.
 */
package gogo.gogomusic.firework;

public class Particle
{
	int x;
	int y;
	int color;
}
