/*
 * Loads PNG assets into sprite boxes for the game's widgets. An integer type code picks the case,
 * and the widget passed as dest is cast to the class that case expects. Subclasses supply the
 * platform parts: opening an asset stream, decoding bytes into a sprite, and deriving a
 * transformed sprite from an existing one. Sprites used by many widgets (arrows, shop square,
 * achievement frame, fish sprites, tank layer bytes) are kept in fields and reused by later calls.
 * awaitReady blocks until the aquarium scene has storage, then either loads saved progress or
 * seeds two random fish.
 */
package app.aquarium;

import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.pitch.Box;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class RenderBase {
	private Box backArrow;
	private Box backArrowButton;
	private Box helpBackArrow;
	private Box helpBackArrowButton;
	private Box shopSquareIcon;
	private Box achievementIcon;
	private Box rcdFrame;
	/**
	 * Raw PNG bytes for the current tank's three layers in both art sets; they are kept as bytes
	 * so that each type-1 call decodes fresh sprites after the level has released its old ones.
	 */
	private byte[] tankFrontNear, tankMidNear, tankTopNear;
	private byte[] tankFrontFar, tankMidFar, tankTopFar;
	/**
	 * Level id of the tank bytes now held; type 1 compares against it to skip rereading the six
	 * files.
	 */
	private int tankIndex = 0;
	/**
	 * Caches indexed by fish index, 500 slots each, allocated on the first fish load; fish indexes
	 * must lie in 0..499.
	 */
	private Box[] fishSprites;
	private Box[] fishSpriteShadows;
	/**
	 * Set true at the start of each loadSprites call and false at its end.
	 */
	public static boolean loading;

	/**
	 * dest must be the class the chosen case casts to, or a ClassCastException follows; a type
	 * with no case loads nothing.
	 */
	public void loadSprites(int type, Object dest) {
		Box box;
		byte[] bytes;
		String fileName;
		loading = true;
		switch (type) {
		case 0:
			ImageSprite ss = (ImageSprite) dest;
			if (AppConfig.oemEdition) {
				bytes = readStream(openAsset("/logo/viewstartlogo2.png"));
			} else {
				bytes = readStream(openAsset("/logo/viewstartlogo.png"));
			}
			box = createSprite(bytes);
			ss.setImage(box);
			break;
		case 1:
			BubbleLevel bl = (BubbleLevel) dest;
			int idx = bl.getLevelId();
			// Rereads the layer files only when the level changes; idx 3 gives suffix "03" and
			// files such as /scene/view1/tank03_front.png.
			if (idx != tankIndex) {
				tankIndex = idx;
				String suffix = String.valueOf(idx);
				if (idx < 10)
					suffix = "0" + idx;
				tankFrontNear = readStream(openAsset("/scene/view1/tank"
						+ suffix + "_front.png"));
				tankFrontFar = readStream(openAsset("/scene/view2/tank"
						+ suffix + "_front.png"));
				tankMidNear = readStream(openAsset("/scene/view1/tank" + suffix
						+ "_mid.png"));
				tankMidFar = readStream(openAsset("/scene/view2/tank" + suffix
						+ "_mid.png"));
				tankTopNear = readStream(openAsset("/scene/view1/tank" + suffix
						+ "_top.png"));
				tankTopFar = readStream(openAsset("/scene/view2/tank" + suffix
						+ "_top.png"));
			}
			// The level's current sprites are released before the new ones are set on it.
			bl.release();
			// Widths of 800 or more take the view2 art and narrower widths take view1.
			if (bl.getWidth() >= 800) {
				bl.setBottomSprite(createSprite(tankFrontFar));
				bl.setMiddleSprite(createSprite(tankMidFar));
				box = createSprite(tankTopFar);
				bl.setTopSprite(box);
			} else {
				bl.setBottomSprite(createSprite(tankFrontNear));
				bl.setMiddleSprite(createSprite(tankMidNear));
				box = createSprite(tankTopNear);
				bl.setTopSprite(box);
			}
			// Bubble files are named /scene/1.png to /scene/5.png, so i runs from 1 to 5 while
			// slots 0 to 4 are filled.
			Box[] bs = new Box[5];
			for (int i = 1; i <= bs.length; i++) {
				bs[i - 1] = createSprite(readStream(openAsset("/scene/"
						+ String.valueOf(i) + ".png")));
			}
			bl.setBubbleSprites(bs);
			break;
		case 2:
			if (fishSprites == null) {
				fishSprites = new Box[500];
				fishSpriteShadows = new Box[500];
			}
			PetFish fish = (PetFish) dest;
			// Fish sharing an index reuse the cached sprite and its transformed copy; otherwise
			// /fish/<code>.png is decoded once and both results are stored.
			if (fishSprites[fish.getIndex()] != null) {
				fish.setImage(fishSprites[fish.getIndex()]);
				fish.setRightSprite(fishSpriteShadows[fish.getIndex()]);
			} else {
				box = createSprite(readStream(openAsset("/fish/"
						+ fish.getCode() + ".png")));
				Box shadowBox = transformSprite(box);
				fishSprites[fish.getIndex()] = box;
				fishSpriteShadows[fish.getIndex()] = shadowBox;
				fish.setImage(box);
				fish.setRightSprite(shadowBox);
			}
			if (rcdFrame == null)
				rcdFrame = createSprite(readStream(openAsset("/dialog/rcd.png")));
			// A single rcd frame sprite is loaded once and set as the left sprite of every fish.
			fish.setLeftSprite(rcdFrame);
			break;
		case 6:
			AquariumShopScreen shop = (AquariumShopScreen) dest;
			// text1 to text4 fill tank layout slots 0 to 3, and text5 becomes the title.
			for (int i = 0; i < 4; i++) {
				bytes = readStream(openAsset("/shop/text" + (i + 1) + ".png"));
				box = createSprite(bytes);
				shop.setTankLayout(box, i);
			}
			box = createSprite(readStream(openAsset("/shop/text5.png")));
			shop.setTitleLayout(box);
			break;
		case 7:
			CoinBar coinBar = (CoinBar) dest;
			bytes = readStream(openAsset("/dialog/icon_x_mark.png"));
			coinBar.setLayout(createSprite(bytes));
			bytes = readStream(openAsset("/dialog/icon_pearl_plus.png"));
			coinBar.setBackLayout(createSprite(bytes));
			break;
		case 3:
			HintPanel man = (HintPanel) dest;
			bytes = readStream(openAsset("/man/pet_man.png"));
			box = createSprite(bytes);
			man.setImage(box);
			break;
		case 4:
			ActionDialog help = (ActionDialog) dest;
			bytes = readStream(openAsset("/help/icon_question_mark.png"));
			box = createSprite(bytes);
			help.setImage(box);
			break;
		case 15:
			CarouselPanel helpPanel = (CarouselPanel) dest;
			bytes = readStream(openAsset("/help/help"
					+ (helpPanel.getSlotIndex() + 1) + ".png"));
			box = createSprite(bytes);
			helpPanel.setSlotImage(box);
			// Reloaded when the cached arrow or its image has been cleared; the right arrow is the
			// transform of the left one.
			if (helpBackArrow == null || helpBackArrow.image == null) {
				bytes = readStream(openAsset("/help/button_back_arrow.png"));
				helpBackArrow = createSprite(bytes);
				helpBackArrowButton = transformSprite(helpBackArrow);
			}
			helpPanel.setLeftArrowImage(helpBackArrow);
			helpPanel.setRightArrowImage(helpBackArrowButton);
			break;
		case 5:
			GameProgress progress = (GameProgress) dest;
			bytes = readStream(openAsset("/setting/icon_setting.png"));
			box = createSprite(bytes);
			progress.setImage(box);
			break;
		case 12:
			PopupDialog reward = (PopupDialog) dest;
			bytes = readStream(openAsset("/alert/icon_checkmark.png"));
			reward.setCancelImage(createSprite(bytes));
			bytes = readStream(openAsset("/alert/icon_x_mark.png"));
			reward.setConfirmImage(createSprite(bytes));
			bytes = readStream(openAsset("/alert/frame1.png"));
			box = createSprite(bytes);
			reward.setLeftArrowImage(box);
			// The right frame is the transform of the left frame.
			box = transformSprite(box);
			reward.setRightArrowImage(box);
			bytes = readStream(openAsset("/alert/frame2.png"));
			reward.setTopFrameImage(createSprite(bytes));
			bytes = readStream(openAsset("/alert/frame3.png"));
			reward.setBottomFrameImage(createSprite(bytes));
			bytes = readStream(openAsset("/alert/body.png"));
			reward.setGridCellImage(createSprite(bytes));
			// The lightbulb icon is applied only when the dialog has no image yet, so an image it
			// already holds is kept.
			if (reward.getImage() == null) {
				bytes = readStream(openAsset("/alert/icon_lightbulb.png"));
				box = createSprite(bytes);
				reward.setImage(box);
			}
			break;
		case 9:
			if (backArrow == null || backArrow.image == null) {
				bytes = readStream(openAsset("/dialog/button_back_arrow.png"));
				backArrow = createSprite(bytes);
				backArrowButton = transformSprite(backArrow);
			}
			PagedGrid dialog = (PagedGrid) dest;
			dialog.setImage(backArrow);
			dialog.setNextImage(backArrowButton);
			break;
		case 10:
			SeaZone seaBackground = (SeaZone) dest;
			// The asset suffix is the 1-based index padded to two digits: index 0 gives "01" and
			// index 11 gives "12".
			int j = seaBackground.getIndex() + 1;
			String k = String.valueOf(j);
			if (j < 10) {
				k = "0" + j;
			}
			// Unlocked zones show the plain background as their image and locked ones show the
			// lock variant; setSprite receives the plain background in both cases.
			if (GameProgress.unlocked[seaBackground.getIndex()]) {
				box = createSprite(readStream(openAsset("/scene/icon_tank_background"
						+ k + ".png")));
				seaBackground.setImage(box);
			} else {
				box = createSprite(readStream(openAsset("/scene/icon_tank_background"
						+ k + ".png")));
				seaBackground.setImage(createSprite(readStream(openAsset("/scene/lock/icon_tank_background"
						+ k + ".png"))));
			}
			seaBackground.setSprite(box);
			break;
		case 11:
			MedalType mt = (MedalType) dest;
			fileName = "/achievement/icon_achievement" + mt.getLevel() + ".png";
			box = createSprite(readStream(openAsset(fileName)));
			mt.setImage(box);
			break;
		case 13:
			FishSlot fs = (FishSlot) dest;
			if (shopSquareIcon == null || shopSquareIcon.image == null) {
				bytes = readStream(openAsset("/shop/icon_blue_shop_square.png"));
				shopSquareIcon = createSprite(bytes);
			}
			fs.setImage(shopSquareIcon);
			bytes = readStream(openAsset("/shop/fish_icon_"
					+ fs.getFish().getCode() + ".png"));
			box = createSprite(bytes);
			fs.setIconLayout(box);
			break;
		case 14:
			FishItemView fiv = (FishItemView) dest;
			if (achievementIcon == null || achievementIcon.image == null) {
				bytes = readStream(openAsset("/achievement/icon_achievement.png"));
				achievementIcon = createSprite(bytes);
			}
			fiv.setImage(achievementIcon);
			bytes = readStream(openAsset("/shop/fish_icon_"
					+ fiv.getFish().getCode() + ".png"));
			box = createSprite(bytes);
			fiv.setIcon(box);
			break;
		case 8:
			FishFood food = (FishFood) dest;
			// Same two-digit, 1-based suffix as the sea zones: index 4 gives food_icon_05.png.
			j = food.getIndex() + 1;
			String s = String.valueOf(j);
			if (j < 10) {
				s = "0" + j;
			}
			box = createSprite(readStream(openAsset("/food/food_icon_" + s
					+ ".png")));
			food.setImage(box);
			break;
		case 16:
			AquariumScreen splash = (AquariumScreen) dest;
			splash.setTopImage(createSprite(readStream(openAsset("/setting/left.png"))));
			// The bottom image is the transform of the top image, so the top must be set first.
			splash.setBottomImage(transformSprite(splash.getTopImage()));
			splash.setTankImage(createSprite(readStream(openAsset("/alert/body.png"))));
			splash.setLeftWallImage(createSprite(readStream(openAsset("/alert/frame2.png"))));
			splash.setRightWallImage(createSprite(readStream(openAsset("/alert/frame3.png"))));
			splash.setTitleImage(createSprite(readStream(openAsset("/setting/title.png"))));
			splash.setStatusImage(createSprite(readStream(openAsset("/alert/icon_x_mark.png"))));
			break;
		}
		loading = false;
	}

	/**
	 * Waits until the aquarium scene is ready; when nothing was loaded,
	 * two random fish are added instead.
	 */
	public boolean awaitReady() {
		// Polls every 2 seconds; an interrupt is printed and polling continues.
		while (!GameLoop.getAquariumScene().hasStorage()) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Without a saved game, two fish are spawned from species numbers taken as Math.abs of a
		// random int modulo 10, and false is returned; otherwise progress is loaded and true is
		// returned.
		if (!GameLoop.getAquariumScene().hasSavedGame()) {
			PetFish fish1 = PetFish.spawnFromSpecies(Math.abs(GameLoop.random
					.nextInt()) % 10);
			GameLoop.getMainScene().addFish(fish1);
			PetFish fish2 = PetFish.spawnFromSpecies(Math.abs(GameLoop.random
					.nextInt()) % 10);
			GameLoop.getMainScene().addFish(fish2);
			return false;
		}
		GameProgress.load();
		return true;
	}

	/**
	 * Opens a packaged asset by a path such as /fish/<code>.png.
	 */
	public abstract InputStream openAsset(String filename);

	/**
	 * Returns a sprite derived from src; used for right arrows, fish right sprites and bottom
	 * images.
	 */
	public abstract Box transformSprite(Box src);

	/**
	 * Decodes PNG bytes into a sprite; it is handed null when readStream failed.
	 */
	public abstract Box createSprite(byte[] bytes);

	/**
	 * read from InputStream
	 */
	public byte[] readStream(InputStream is) {
		// Copies the stream through a 100 KB buffer into a growing array. The stream is closed in
		// every case, and null is returned when a read fails.
		byte[] ans, bytes = new byte[100 * 1024];
		int available;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while ((available = is.read(bytes, 0, bytes.length)) != -1) {
				out.write(bytes, 0, available);
			}
			ans = out.toByteArray();
			return ans;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
