package gogo.gogomusic.pitch;

public class ImageBox extends Box {
	public Object overlay;

	@Override
	public int getWidth() {
		return 0x58;
	}

	@Override
	public int getHeight() {
		return 0x104;
	}

	@Override
	public int getPixel(int x, int y) {
		return 0;
	}

	@Override
	public void setWidth(int width) {
	}

	@Override
	public void setImage(byte[] data) {
		// Data is ignored; setting image is what lets releaseAll(Vector) release this box.
		image = BaseScoreView.loopImage;
	}

	@Override
	public void release() {
	}
}
