/*
 * A centred settings panel with three choice rows: difficulty (GameProgress.multiplier), sound
 * (soundEnabled) and a yes/no row bound to tutorialDone. The constructor registers the panel with
 * GameLoop, requests sprite group 16 for it and builds one TextLabel per entry in labels.
 * refreshOptions highlights the current choice in each row. onTouch either closes the panel
 * through the status sprite or changes a setting, then refreshes and saves. draw lays everything
 * out from x and y on every frame and bails out early on fields that release has nulled.
 */
package app.aquarium;

import gogo.gogomusic.pitch.Box;

public class AquariumScreen extends Widget implements TouchListener,
		InteractiveWidget {

	/**
	 * Indices 0-3 are row headings; 4-6, 7-8 and 9-10 are the choice groups that onTouch and
	 * refreshOptions address by index.
	 */
	private static final String labels[] = {

	"游戏难度", "音  效", "显示小鱼", "生命力", "高", "中", "低", "开启", "关闭", "是", "否" };
	private ImageSprite topBorder = new ImageSprite();
	private ImageSprite bottomBorder = new ImageSprite();
	private ImageSprite leftWall = new ImageSprite();
	private ImageSprite rightWall = new ImageSprite();
	private ImageSprite tankView = new ImageSprite();
	private ImageSprite logo = new ImageSprite();
	private ImageSprite title = new ImageSprite();
	private ImageSprite status = new ImageSprite();

	private TextLabel options[];

	public AquariumScreen() {

		GameLoop.addWidget(this);
		GameLoop.imageLoader.loadSprites(16, this);
		setWidth(300);
		setHeight(topBorder.getHeight());
		options = new TextLabel[labels.length];
		for (int i = 0; i < options.length; i++) {
			options[i] = new TextLabel();
			// The first four labels are row headings and get a heading colour with alignment 2;
			// the rest share the unselected choice colour.
			if (i < 4) {

				options[i].setColor(16174726);
				options[i].setAlignment(2);
			} else {

				options[i].setColor(1060744);
				options[i].setAlignment(0);
			}
			options[i].setText(labels[i]);
		}

		refreshOptions();
		// Centres the panel; >> 1 halves the leftover screen space.
		setX((GameLoop.screenWidth - getWidth()) >> 1);
		setY((GameLoop.screenHeight - getHeight()) >> 1);
	}

	private void refreshOptions() {

		// Every choice is reset to the unselected colour first, so exactly one label per row ends
		// up highlighted.
		for (int i = 4; i < options.length; i++) {
			options[i].setColor(1060744);
		}
		TextLabel lbl = null;

		// Multiplier 2 maps to label 4 and 0 to label 6; any other value falls back to label 5.
		switch (GameProgress.multiplier) {
		case 0:
			lbl = options[6];
			break;

		case 2:
			lbl = options[4];
			break;

		default:
			lbl = options[5];
			break;
		}

		lbl.setColor(16634759);

		lbl = GameProgress.soundEnabled ? options[7]
				: options[8];
		lbl.setColor(16634759);

		lbl = GameProgress.tutorialDone ? options[9]
				: options[10];
		lbl.setColor(16634759);
	}

	@Override
	public void release() {

		topBorder.release();
		bottomBorder.release();
		leftWall.release();
		rightWall.release();
		title.release();
		tankView.release();
		status.release();
		topBorder = null;
		bottomBorder = null;
		leftWall = null;
		rightWall = null;
		tankView = null;
		logo = null;
		title = null;
		options = null;
		status = null;
	}

	@Override
	public void onTouch(int x, int y) {

		if (status.contains(x, y)) {

			// Closing releases the sprites and unregisters the widget; the return stops the touch
			// from also being tested against options.
			release();
			GameLoop.removeWidget(this);
			return;
		}

		// Stays 0 if no choice label was hit, which the switch's default case treats as no action.
		int id = 0;

		for (int i = 4; i < options.length; i++) {

			if (options[i].contains(x, y)) {
				id = i;
				break;
			}
		}

		switch (id) {
		case 7: // '\007'
			// Each case returns early when the touched choice is already active, so refreshOptions
			// and save run only on a real change.
			if (!GameProgress.soundEnabled) {
				GameProgress.soundEnabled = true;
			} else {
				return;
			}
			break;

		case 8: // '\b'
			if (GameProgress.soundEnabled) {
				GameProgress.soundEnabled = false;
			} else {
				return;
			}
			break;

		case 6: // '\006'
			if (GameProgress.multiplier != 0) {
				GameProgress.multiplier = 0;
			} else {
				return;
			}
			break;

		case 4: // '\004'
			if (GameProgress.multiplier != 2) {
				GameProgress.multiplier = 2;
			} else {
				return;
			}
			break;

		case 5: // '\005'
			if (GameProgress.multiplier != 1) {
				GameProgress.multiplier = 1;
			} else {
				return;
			}
			break;

		case 9: // '\t'
			if (!GameProgress.tutorialDone) {
				GameProgress.tutorialDone = true;
			} else {
				return;
			}
			break;

		case 10: // '\n'
			if (GameProgress.tutorialDone) {
				GameProgress.tutorialDone = false;
			} else {
				return;
			}
			break;

		default:
			return;
		}
		refreshOptions();
		GameProgress.save();
	}

	public void setTankImage(Box image) {

		tankView.setImage(image);
	}

	@Override
	public void draw() {

		if (tankView == null || tankView.image == null || RenderBase.loading)
			return;
		// Tile counts leave margins. For example, a width of 300 with 20-pixel tiles gives 15 - 6
		// = 9 columns, and each column starts 30 pixels in from x.
		int xc = width / tankView.getWidth();
		xc -= 6;
		int yc = height / tankView.getHeight();
		yc -= 2;

		for (int i = 0; i < xc; i++) {

			int xpos = (i * tankView.getWidth() + x) + 30;

			if (leftWall == null || rightWall == null)
				return;
			// leftWall is drawn along the top edge of each column and rightWall below its last
			// tile row.
			leftWall.setX(xpos);
			leftWall.setY(y + 2);
			leftWall.draw();
			rightWall.setX(xpos);
			rightWall.setY((y + (yc + 1) * tankView.getHeight()) + 2);
			rightWall.draw();

			for (int j = 0; j < yc; j++) {

				if (tankView == null || tankView.image == null)
					return;
				tankView.setX(xpos);
				tankView.setY(j * tankView.getHeight() + y + 12);
				tankView.draw();
			}

		}

		if (topBorder == null || bottomBorder == null || leftWall == null
				|| rightWall == null)
			return;
		topBorder.setX(x + 1);
		topBorder.setY(y);
		topBorder.draw();
		bottomBorder.setX((x + width) - bottomBorder.getWidth() - 1);
		bottomBorder.setY(y);
		bottomBorder.draw();

		if (logo != null) {

			logo.setX(x + 25);
			logo.setY(y + 25);
			logo.draw();
		}

		if (title != null) {

			title.setX(x + 130);
			title.setY(y + 40);
			title.draw();
		}

		if (options != null) {

			for (int i = 0; i < 4; i++) {

				options[i].setX(x + 25);
				options[i].setY((y + 95) + i * 50);
			}

			// The fourth heading is moved from its loop position of y+245 up to y+220.
			options[3].setY(y + 220);
			// Choice rows sit 10 pixels below their headings, at y+105, y+155 and y+205.
			options[6].y = options[5].y = options[4].y = y + 105;
			options[4].x = x + 160;
			options[5].x = x + 200;
			options[6].x = x + 240;
			options[8].y = options[7].y = y + 155;
			options[7].x = x + 160;
			options[8].x = x + 220;
			options[10].y = options[9].y = y + 205;
			options[9].x = x + 160;
			options[10].x = x + 240;
		}

		if (options != null) {

			for (int i = 0; i < options.length; i++) {

				if (options != null) {
					options[i].draw();
				}
			}

		}

		if (status != null) {

			status.setX(x + 245);
			status.setY(y + 10);
			status.draw();
		}
	}

	public void setStatusImage(Box image) {

		status.setImage(image);
	}

	public void setBottomImage(Box image) {

		bottomBorder.setImage(image);
	}

	public void setLeftWallImage(Box image) {

		leftWall.setImage(image);
	}

	public void setRightWallImage(Box image) {

		rightWall.setImage(image);
	}

	public void setTopImage(Box image) {

		topBorder.setImage(image);
	}

	public void setLogoImage(Box image) {

		logo.setImage(image);
	}

	public void setTitleImage(Box image) {

		title.setImage(image);
	}

	public Box getTopImage() {

		return topBorder.getImage();
	}
}
