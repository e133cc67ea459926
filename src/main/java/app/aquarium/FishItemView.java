/*
 * Draws a fish icon centred over a shared background image. Both images load lazily on the first
 * draw through the image loader with type 14, and release drops them so the next draw loads them
 * again.
 */
package app.aquarium;

import gogo.gogomusic.pitch.Box;

public class FishItemView extends ImageSprite {
	private ImageSprite iconView;
	private PetFish fish;

	public FishItemView(PetFish fish) {
		this.fish = fish;
	}

	@Override
	public void release() {
		if (iconView != null) {
			iconView.release();
			iconView = null;
		}
		if (image != null) {
			image = null;
		}
	}

	@Override
	public void draw() {
		if (image == null) {
			// Created before the loader call because the loader's type-14 path passes the fish
			// icon to setIcon, which writes into this view.
			iconView = new ImageSprite();
			GameLoop.imageLoader.loadSprites(14, this);
		}
		super.draw();
		// Shifting right by one halves the size difference; a 100-wide background and a 60-wide
		// icon give dx = 20.
		int dx = (getWidth() - iconView.getWidth()) >> 1;
		int dy = (getHeight() - iconView.getHeight()) >> 1;
		iconView.setX(x + dx);
		iconView.setY(y + dy);
		iconView.draw();
	}

	public void setIcon(Box box) {
		this.iconView.setImage(box);
	}

	public PetFish getFish() {
		return fish;
	}
}
