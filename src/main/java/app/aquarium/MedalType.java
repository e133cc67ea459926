/*
 * Four medal kinds with levels 1 to 4; fromIndex hands out copies tagged with their index, and
 * draw loads the image on first use before printing the name below it.
 */
package app.aquarium;

public class MedalType extends ImageSprite {
	public static final MedalType[] MEDALS={new MedalType("普通勋章",1),
		new MedalType("铜制勋章",2),new MedalType("白银勋章",3),new MedalType("黄金勋章",4)};
	private int index;
	private String name;
	private int level;
	public MedalType(String name,int level) {
		this.name=name;
		this.level=level;
	}
	public static MedalType fromIndex(int index) {
		MedalType medal=MEDALS[index].clone();
		medal.index=index;
		return medal;
	}
	@Override
	public void draw() {
		if(image==null)
			GameLoop.imageLoader.loadSprites(11,this);
		super.draw();
		Graphics g=GameLoop.graphics;
		g.setColor(0x336699);
		g.drawShadowText(name, x+17, y+70);
	}
	@Override
	public MedalType clone() {
	    return new MedalType(getName(), level);
	}
	public int getLevel() {
		return level;
	}
	public String getName() {
		return name;
	}
}
