/*
 * Fifteen named sea zones, each with a reward scaled by the progress multiplier; fromIndex hands
 * out tagged copies and draw loads the image on first use.
 */
package app.aquarium;

import gogo.gogomusic.pitch.Box;

public class SeaZone extends ImageSprite {
  public static final SeaZone[] ZONES={new SeaZone("蓝色世界",1000000),
    new SeaZone("海底遗迹",2000000),new SeaZone("蓝色之谜",3000000),
    new SeaZone("七彩珊瑚",4000000), new SeaZone("生机蓬勃",5000000),
    new SeaZone("神秘踪迹",6000000), new SeaZone("海之呼唤",7000000),
    new SeaZone("海之黄昏",8000000),new SeaZone("绿野仙踪",9000000),
    new SeaZone("海之运动",10000000),new SeaZone("童真天堂",11000000),
    new SeaZone("零星世界",12000000),new SeaZone("海之春天",13000000),
    new SeaZone("海之精灵",14000000),new SeaZone("海之纪念",15000000)};
  private String name;
  private Box sprite;
  private int reward;
  private int index;
  public SeaZone(String name,int reward) {
    this.name=name;
    // Half the base times multiplier plus one: 1,000,000 with multiplier 1 stays 1,000,000, with 2
    // becomes 1,500,000. ZONES is built when the class loads, so it uses the multiplier of that
    // moment.
    this.reward=((reward>>>1)*(GameProgress.multiplier+1));
  }
  public static SeaZone fromIndex(int index){
    SeaZone zone=ZONES[index].clone();
    zone.index=index;
    return zone;
  }
  @Override
  public void release() {
    super.release();
    // Skips a second release when the sprite is the same object as the image.
    if(sprite!=image)
      sprite.release();
    sprite=null;
  }
  @Override
  public void draw(){
    if(image==null) 
      GameLoop.imageLoader.loadSprites(10,this);
    super.draw();
  }
  public void setSprite(Box sprite) {
    this.sprite=sprite;
  }
  @Override
  public SeaZone clone(){
    // Copies the already scaled reward directly, so the scaling is not applied again.
    SeaZone zone=new SeaZone(this.getName(),0);
    zone.reward=this.reward;
    return zone;
  }
  public int getIndex(){
    return index;
  }
  public Box getSprite(){
    return sprite;
  }
  public String getName(){
    return name;
  }
  public int getReward(){
    return reward;
  }
}
