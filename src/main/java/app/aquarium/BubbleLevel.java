/*
 * Renders one background level of the aquarium and its drifting bubbles. The static table builds
 * fifteen levels, and setSize stores the drawing area and hands this level to the shared image
 * loader with id 1. Each draw call paints a rectangle in the level's color, tiles the bottom,
 * middle and top strips across the width, draws and culls the bubbles, then may spawn a new group.
 * release drops every sprite and the bubble list, and the next draw recreates the list empty.
 */
package app.aquarium;

import gogo.gogomusic.pitch.Box;
import java.util.Vector;

public class BubbleLevel implements Drawable2 {
	/**
	 * Ids run 1 to 15 and double as the index of the color used in draw; intervals grow from 10 to
	 * 60.
	 */
	public static final BubbleLevel[] LEVELS={new BubbleLevel(1,10),new BubbleLevel(2,12),
	    new BubbleLevel(3,14),new BubbleLevel(4,16),new BubbleLevel(5,19),new BubbleLevel(6,22),
	    new BubbleLevel(7,25),new BubbleLevel(8,28),new BubbleLevel(9,32),new BubbleLevel(10,36),
	    new BubbleLevel(11,40),new BubbleLevel(12,44),new BubbleLevel(13,49),new BubbleLevel(14,54),
	    new BubbleLevel(15,60)};
	/**
	 * Indexed directly by levelId, so level ids 1 to 15 use entries 1 to 15.
	 */
	private static final int[] bubbleColors=new int [] { 0, 0x50a0f0, 0x33cc, 0x336b92, 0x7c7cbb, 0x22c4d6, 0x7c7cbb, 
	    0x5ebbd3, 0xeeb5d4, 0x97cd78, 0x7ecbb0, 0xd3ece8, 0x8acdc7, 0x6fcac6, 0xcdebe1, 0x373966};
	private int levelId;
	private int interval;
	private int height;
	private int width;
	private Box topSprite;
	private Box middleSprite;
	private Box bottomSprite;
	private Vector<Ticker> bubbles;
	private Box[] bubbleSprites;

	public BubbleLevel(int level,int interval) {
		this.levelId=level;
		this.interval=interval;
	}
	private void spawnBubbles() {
		// Java's remainder keeps the sign, so the test passes only when the random value is a
		// multiple of 100, about once per hundred frames.
		if((GameLoop.random.nextInt()%1000)%100==0) {
			System.out.println("paopao gen");
			// One to eight bubbles, grouped around a random column inside the screen width.
			int count=Math.abs(GameLoop.random.nextInt())%8+1;
			int offset=Math.abs(GameLoop.random.nextInt())%GameLoop.screenWidth;
			while(count-->0) {
				// The signed remainder scatters each bubble from 9 pixels left to 9 pixels right
				// of the group's column.
				int x=GameLoop.random.nextInt()%10+offset;
				Ticker bubble=new Ticker();
				// Picks among the first five sprites, so bubbleSprites needs at least five
				// entries.
				bubble.setImage(bubbleSprites[Math.abs(GameLoop.random.nextInt())%5]);
				bubble.setX(x);
				bubbles.add(bubble);
			}
		}
	}
	public void release() {
		if(bottomSprite!=null) {
			bottomSprite.release();
			bottomSprite.image=null;
			bottomSprite=null;
		}
		if(middleSprite!=null) {
			middleSprite.release();
			middleSprite.image=null;
			middleSprite=null;
		}
		if(topSprite!=null) {
			topSprite.release();
			topSprite.image=null;
			topSprite=null;
		}
		if(bubbleSprites!=null) {
			for(int i=0;i<bubbleSprites.length;i++) {
				bubbleSprites[i].release();
				bubbleSprites[i].image=null;
			}
			bubbleSprites=null;
		}
		if(bubbles!=null) {
			bubbles.clear();
			bubbles=null;
		}
	}
	public void setSize(int w,int h) {
		width=w;
		height=h;
		if(GameLoop.imageLoader!=null)
			GameLoop.imageLoader.loadSprites(1, this);
	}
	public void setBottomSprite(Box sprite) {
		bottomSprite=sprite;
	}
	public void setBubbleSprites(Box[] bubbleSprites) {
		this.bubbleSprites=bubbleSprites;
	}
	@Override
	public void draw() {
	    Graphics g=GameLoop.graphics;
		g.setColor(bubbleColors[levelId]);
		g.drawRect(0, 0, this.width, this.height);
		int x;
		if(bottomSprite!=null) {
			x=0;
			// Tiles repeat until x reaches the width, so the last one can hang past the right
			// edge; bottom and middle strips sit on the bottom edge, the top strip on y 0.
			while(x<this.width) { // draw per sprite
			    g.drawSprite(bottomSprite.image, x, this.height-bottomSprite.getHeight());
				x += bottomSprite.getWidth();
			}
		}
		if(middleSprite!=null) {
			x=0;
			while(x<this.width) { // draw per sprite
				g.drawSprite(middleSprite.image, x, height-middleSprite.getHeight());
				x += middleSprite.getWidth();
			}
		}
		if(topSprite!=null) {
			x=0;
			while(x<this.width) { // draw per sprite
			    g.drawSprite(topSprite.image, x, 0);
				x += topSprite.getWidth();
			}
		}
		// Created here because release sets the list to null; spawnBubbles relies on this running
		// first.
		if(bubbles==null)
			bubbles=new Vector<Ticker>();
		// Walks backwards so removing a finished bubble does not shift the ones still to visit.
		for(int i=bubbles.size()-1;i>=0;i--) {
		    Ticker bubble=bubbles.elementAt(i);
			bubble.draw();
			if(bubble.isFinished())
				bubbles.removeElementAt(i);
		}
		spawnBubbles();
	}
	public void setMiddleSprite(Box sprite) {
		middleSprite=sprite;
	}
	public int getInterval() {
		return interval;
	}
	public void setTopSprite(Box sprite) {
		topSprite=sprite;
	}
	public int getLevelId() {
		return levelId;
	}
	public int getWidth() {
		return width;
	}
}
