/*
 * Keeps the player's progress in static state: score, unlocked levels, awards and settings. The
 * score comes from NetworkApi when FeatureFlags.enabledB is false. Otherwise it comes from a
 * storage record of nine marked slots plus bonus counters, and the last slot is the score. load
 * and save move the aquarium record, including the main scene's state, through the SaveStore given
 * to setStorage. init must run before load, save or addAward, because it creates the unlocked and
 * awards containers.
 */
package app.aquarium;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class GameProgress extends ImageSprite {
	public static int stageLimit1=0x1010000;
	public static int stageLimit2=0x1020000;
	public static int stageLimit3=0x1030000;
	public static int stageLimit4=0x1030000;
	public static boolean[] unlocked;
	private static SaveStore storage;
	public static Vector<FishItemView> awards;
	private static String playerName;
	public static byte[] HEADER={'S','S','G','A','M','E'};
	public static int saveVersion=0;
	public static boolean tutorialDone=false;
	public static int multiplier=1;
	public static boolean soundEnabled=true;
	public static boolean vibrateEnabled=false;
	/**
	 * Starts at 100,000,000, computed in long because one operand is cast.
	 */
	private static long score=1000000*(long)100;
    private static boolean loaded=false;
	private static long[] scores=new long[9];
	private static long bonusCount;
	private static long bonusTotal;
	private static boolean initialized=false;
	public static long getScore(boolean refresh){
		if(FeatureFlags.enabledB==false){
			// Network mode fetches the balance once and then serves the cached value; refresh is
			// ignored.
			if(!initialized){			
			    score=NetworkApi.fetchCorn();
				initialized=true;
			}
			return score;
		}
		// Storage is read on the first call and whenever refresh is true.
		if(!loaded || refresh){
			byte[] data=storage.loadAnonymousMedal();
			if(data==null){
				// loaded stays false here, so the next call tries the record again.
				score=0;
			    return score;
			}else {
				DataInputStream s=new DataInputStream(new ByteArrayInputStream(data));
				try {
					playerName=s.readUTF();
					for(int i=0;i<scores.length;i++){
						// A slot whose marker does not match keeps its old value and its long is
						// not read, so the next marker is read from that spot.
						if(0xff0a==s.readInt()){
							scores[i]=s.readLong();
						}
					}
					if(s.readInt()==0xff0a){
						bonusCount=s.readLong();
						bonusTotal=s.readLong();
					} else bonusCount=bonusTotal=0;
					s.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A read failure returns the previous score and leaves loaded false.
					return score;
				}
			}
			score=scores[scores.length-1];
			loaded=true;
		}
		return score;
	}
	public static void setStorage(SaveStore newStorage){
		storage=newStorage;
	}
	public static void addAward(PetFish fish){
		// Each fish index gets at most one award; a repeat returns without a popup.
		for(FishItemView f:awards){
			if(f.getFish().getIndex()==fish.getIndex())
				return;
		}
		FishItemView view=new FishItemView(fish);
		awards.addElement(view);
	
		// Clears any earlier listener, so the popup's buttons only close it.
		PopupDialog.setListener(null);
		PopupDialog.show(new String[]{"小主人，祝贺您！","成功饲养了 5 条"+fish.getName(),"获得了对应的勋章"}, null);
	}
	private static boolean isHeaderValid(byte[] header){
		if(header.length!=HEADER.length)
			return false;
		for(int i=0;i<header.length;i++){
			if(header[i]!=HEADER[i])
				return false;
		}
		return true;
	}
	public static void unlock(int index) {
		unlocked[index]=true;
		save();
	}
	public static void deductScore(int cost){
		score-=cost;
		if(FeatureFlags.enabledB==false){
			NetworkApi.useCoin(cost);
			return;
		}
		// Rewrites the record in the layout getScore reads: name, nine marker and long pairs, then
		// a marker and both bonus counters.
		scores[scores.length-1]=score;
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		try {
			DataOutputStream s=new DataOutputStream(bytes);
			s.writeUTF(playerName);
			for(int i=0;i<scores.length;i++){
				s.writeInt(0xff0a);
				s.writeLong(scores[i]);
			}
			s.writeInt(0xff0a);
			s.writeLong(bonusCount);
			s.writeLong(bonusTotal);
			s.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		storage.saveAnonymousMedal(bytes.toByteArray());
	}
	public static SaveStore getStorage(){
		return storage;
	}
	public static String getStorageName(){
		return storage.readText();
	}
	public static void load(){
		byte[] data=storage.loadAquariumData();
		ByteArrayInputStream bytes=new ByteArrayInputStream(data);
		DataInputStream s=new DataInputStream(bytes);
		byte[] header=new byte[HEADER.length];
		try {
			s.readFully(header);
			// Fields follow the exact order save writes them; a header mismatch skips them all and
			// leaves the current state untouched.
			if(isHeaderValid(header)){
				saveVersion=s.readInt();
		        GameLoop.getMainScene().loadState(s);
				unlocked=new boolean[s.readInt()];
				for(int i=0;i<unlocked.length;i++)
					unlocked[i]=s.readBoolean();
				int num2=s.readInt();
				// Cleared so the loaded awards replace any present, each rebuilt from the species
				// index save wrote.
				awards.clear();
				for(int i=0;i<num2;i++){
					FishItemView award=new FishItemView(PetFish.spawnFromSpecies(s.readInt()));
					awards.addElement(award);
				}
				
				multiplier=s.readInt();
				tutorialDone=s.readBoolean();
				soundEnabled=s.readBoolean();
				vibrateEnabled=s.readBoolean();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}
	public static void save(){
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		DataOutputStream s=new DataOutputStream(bytes);
		try {
			s.write(HEADER);
			s.writeInt(stageLimit4);
			GameLoop.getMainScene().saveState(s);
			s.writeInt(unlocked.length);
			for(int i=0;i<unlocked.length;i++)
				s.writeBoolean(unlocked[i]);
			s.writeInt(awards.size());
			for(FishItemView f:awards)
				s.writeInt(f.getFish().getIndex());
			s.writeInt(multiplier);
			s.writeBoolean(tutorialDone);
			s.writeBoolean(soundEnabled);
			s.writeBoolean(vibrateEnabled);
			s.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		storage.saveAquariumData(bytes.toByteArray());		
	}
	public void onTouch(int x, int y) {
		if(this.contains(x, y)){
			new AquariumScreen().setLogoImage(this.image);
		}
	}
	public boolean isUnlocked(int index) {
		return unlocked[index];
	}
	public boolean hasStorage(){
		return storage.testWritable();
	}
	public boolean hasSavedGame(){
		return storage.hasAquariumData();
	}
	public void init(){
		GameLoop.imageLoader.loadSprites(5, this);
        updateLayout();
		// One flag per level, fifteen in all, with only the first open.
		unlocked=new boolean[BubbleLevel.LEVELS.length];
		unlocked[0]=true;
		awards=new Vector<FishItemView>();
		// Forces the next getScore in storage mode to reread the record.
		loaded=false;
	}
	public void updateLayout(){
		this.setX(GameLoop.screenWidth-this.getWidth()-GameLoop.edgeMargin);
        // Height above 900 gives margin+85, above 600 margin+25, otherwise the margin alone; a 720
        // pixel screen gives margin+25.
        this.setY(GameLoop.screenHeight>900?GameLoop.edgeMargin+85:GameLoop.edgeMargin+(GameLoop.screenHeight>600?25:0));
	}
}
