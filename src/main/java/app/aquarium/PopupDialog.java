/*
 * Shows a single shared modal dialog. show fills the static instance with text lines and an
 * optional picture, builds fresh frame, arrow, grid and button sprites for the image loader, and
 * centers a 400 by 180 box. draw tiles a grid between top and bottom frame strips, then draws the
 * arrows, picture, text and buttons. A touch on either button hides the dialog and then calls the
 * static listener, which stays set across shows until replaced.
 */
package app.aquarium;

import gogo.gogomusic.pitch.Box;

public class PopupDialog extends ImageSprite implements TouchListener {
	private static boolean noBackground;
	private static DialogListener listener;
	private static PopupDialog instance;
	public static boolean visible=false;
	private ImageSprite topFrame;
	private ImageSprite bottomFrame;
	private ImageSprite rightArrow;
	private ImageSprite leftArrow;
	private ImageSprite gridCell;
	private ImageSprite confirmButton;
	private ImageSprite cancelButton;
	private String[] lines;
	public static void setListener(DialogListener listener){
		PopupDialog.listener=listener;
	}
	public static void show(String[] lines,Box image){
		visible=true;
		if(instance==null)
			instance=new PopupDialog();
		GameLoop.sound.send("/scene/click.wav");		
		instance.image=image;
		instance.lines=lines;
		if(image==null)
			noBackground=true;
		else
			noBackground=false;
		// New sprites on every call, since hide releases the previous ones.
		instance.cancelButton=new ImageSprite();
		instance.confirmButton=new ImageSprite();
		instance.leftArrow=new ImageSprite();
		instance.rightArrow=new ImageSprite();
		instance.topFrame=new ImageSprite();
		instance.bottomFrame=new ImageSprite();
		instance.gridCell=new ImageSprite();
		GameLoop.imageLoader.loadSprites(12, instance);
		instance.setX((GameLoop.screenWidth-400)>> 1);
		// Centered, then raised 50 pixels; an 800 by 480 screen puts it at x 200, y 100.
		instance.setY(((GameLoop.screenHeight-180)>> 1)-50);
		instance.setWidth(400);
		instance.setHeight(180);
	}
	public static PopupDialog getInstance(){
		return instance;
	}
	@Override
	public void release(){
		// The base image is released only when no picture was passed, so a caller's picture is not
		// released here.
		if(noBackground)
			super.release();
		cancelButton.release();
		confirmButton.release();
		leftArrow.release();
		rightArrow.release();
		topFrame.release();
		bottomFrame.release();
		gridCell.release();
		GameLoop.sound.send("/scene/click.wav");
	}
	@Override
	public void onTouch(int x, int y) {
		if(confirmButton.contains(x, y)){
			// Hiding first means a listener that calls show opens a dialog that stays visible.
			hide();
			if(listener!=null)
				listener.onConfirm();
		}else if(cancelButton.contains(x, y)){
			hide();
			if(listener!=null)
				listener.onCancel();
		}
	}
	@Override
	public void draw() {
		Graphics g=GameLoop.graphics;
		if(gridCell!=null && gridCell.image!=null){
			// Leaves a border of cells; a 20 pixel cell in the 400 by 180 box gives 14 columns and
			// 5 rows.
			int n=(this.width / gridCell.getWidth() - 6);
			int n2=(this.height / gridCell.getHeight() - 4);
			for(int i=0;i<n;i++){
				int cellX=gridCell.getWidth() * i + this.x + 30;
				if(topFrame==null || bottomFrame==null)
					return;
				topFrame.setX(cellX);
				topFrame.setY(y+2);
				topFrame.draw();
				bottomFrame.setX(cellX);
				// Sits one cell below the last grid row.
				bottomFrame.setY(y+(n2+1) * gridCell.getHeight() + 2);
				bottomFrame.draw();
				for(int j=0;j<n2;j++){
					if(gridCell!=null && gridCell.image!=null){
						gridCell.setX(cellX);
						gridCell.setY(gridCell.getHeight() * j+ y + 12);
						gridCell.draw();
					}else
						return;
				}
			}
			// Missing arrow images end the frame here, so picture, text and buttons wait until the
			// arrows are loaded.
			if(leftArrow!=null && rightArrow!=null && leftArrow.image!=null && rightArrow.image!=null){
				leftArrow.setX(x-1);
				leftArrow.setY(y);
				leftArrow.draw();
				rightArrow.setX(x+this.width-rightArrow.getWidth()+1);
				rightArrow.setY(y);
				rightArrow.draw();
			}else
				return;
			if(image!=null && image.image!=null){
				g.drawSprite(image.image, x + 20, y + 20);
			}
			g.setColor(0x404040);
			// Lines step down 28 pixels each, to the right of the picture area.
			for(int j=0;j<lines.length;j++){
				g.drawText(lines[j], x+110, y+j*28+10);
			}
			cancelButton.setX(x+120);
			cancelButton.setY(y+110);
			cancelButton.draw();
			confirmButton.setX(x+220);
			confirmButton.setY(cancelButton.y);
			confirmButton.draw();
		}else
			return;
	}
	public void setGridCellImage(Box image) {
		gridCell.setImage(image);
	}
	public void setConfirmImage(Box image) {
		confirmButton.setImage(image);
	}
	public void setRightArrowImage(Box image) {
		rightArrow.setImage(image);
	}
	public void setTopFrameImage(Box image) {
		topFrame.setImage(image);
	}
	public void setBottomFrameImage(Box image) {
		bottomFrame.setImage(image);
	}
	public void setLeftArrowImage(Box image) {
		leftArrow.setImage(image);
	}
	public void setCancelImage(Box image) {
		cancelButton.setImage(image);
	}
	public void hide() {
		PopupDialog.visible=false;
		release();
	}
}
