/*
 * Models a pet fish in an aquarium scene: the static table holds one template per species (display
 * name, sprite code, grade 1 to 4), and spawnFromSpecies clones a template into a live fish with
 * its own table index, owner id and loaded sprites. Each live fish wanders: move() adds its
 * velocity, bounces off the screen edges, then calls updateMotion(), which randomly speeds it up,
 * slows it, reverses it and counts down the fright timer. A touch on the fish either opens the
 * sound-teaching dialog through ShopController or plays the fish's sound and makes it dash at
 * speed 12, a dash that updateMotion later slows back down. draw() picks a right-facing or default
 * sprite sheet by horizontal direction, cycles three frames, blinks while weak, and shows a
 * vitality bar and age label while the fish is alarmed or frightened or once the tutorial is done.
 */
package app.aquarium;

import gogo.gogomusic.pitch.Box;
import java.util.Random;

public class PetFish extends ImageSprite implements TouchListener {
    /**
     * Used in the shown code only as the picture for the sound-teaching dialog in onTouch; set
     * through setLeftSprite.
     */
    private Box leftSprite;
    /**
     * Sprite sheet drawn while speedX is positive; otherwise the inherited image is drawn.
     */
    private Box rightSprite;
    private String name;
    private String code;
    /**
     * Position of this fish's species in the species table, assigned by spawnFromSpecies; stays 0
     * on a bare clone.
     */
    private int index;
    private int grade;
    /**
     * Starts at 100 and is capped at 100 by setVitality; 0 or below means dead, and 1 to 15 means
     * weak.
     */
    private int vitality;
    private long ageTicks = 0; // 年龄，以分钟计
    /**
     * Filled from the main scene's nextFreeId on spawn and used as the key that FishSoundManager
     * checks in onTouch.
     */
    private int ownerId = 0;
    /**
     * Animation counter kept in 0..11 by draw; divided by 4 it selects one of three sprite-sheet
     * frames.
     */
    private int animFrame;
    // 必须先于 species 初始化，构造函数会用到
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Template per species, built while the class initializes, so each entry runs the constructor
     * and gets random speed and position that spawned fish never inherit; clone() copies only
     * name, code and grade. Because that runs at class load, GameLoop.screenWidth and screenHeight
     * must already be nonzero then, or the % in the constructor throws ArithmeticException.
     */
    public static final PetFish[] species = {
        new PetFish("天使鱼1号", "angelfish01", 1),
        new PetFish("天使鱼2号", "angelfish02", 1),
        new PetFish("天使鱼3号", "angelfish03", 1),
        new PetFish("天使鱼4号", "angelfish04", 1),
        new PetFish("天使鱼5号", "angelfish05", 1),
        new PetFish("天使鱼6号", "angelfish06", 1),
        new PetFish("天使鱼宝宝1号", "angelfishbaby01", 1),
        new PetFish("天使鱼宝宝2号", "angelfishbaby02", 1),
        new PetFish("愤怒鱼1号", "anglers01", 1),
        new PetFish("愤怒鱼2号", "anglers02", 1),
        new PetFish("愤怒鱼3号", "anglers03", 1),
        new PetFish("愤怒鱼4号", "anglers04", 1),
        new PetFish("愤怒鱼5号", "anglers05", 1),
        new PetFish("愤怒鱼6号", "anglers07", 1),
        new PetFish("花旨鱼1号", "anthias01", 1),
        new PetFish("花旨鱼2号", "anthias02", 1),
        new PetFish("花旨鱼3号", "anthias03", 1),
        new PetFish("花旨鱼4号", "anthias04", 1),
        new PetFish("花旨鱼5号", "anthias05", 1),
        new PetFish("机械鱼1号", "appliancesfish01", 1),
        new PetFish("机械鱼2号", "appliancesfish02", 1),
        new PetFish("机械鱼3号", "appliancesfish03", 1),
        new PetFish("机械鱼4号", "appliancesfish04", 1),
        new PetFish("机械鱼5号", "appliancesfish05", 1),
        new PetFish("机械鱼6号", "appliancesfish06", 1),
        new PetFish("机械鱼7号", "appliancesfish07", 1),
        new PetFish("金龙鱼1号", "arowana01", 1),
        new PetFish("金龙鱼2号", "arowana02", 1),
        new PetFish("金龙鱼3号", "arowana03", 1),
        new PetFish("梭子鱼1号", "barracuda01", 1),
        new PetFish("梭子鱼2号", "barracuda02", 1),
        new PetFish("薄荷鱼1号", "basslets01", 1),
        new PetFish("薄荷鱼2号", "basslets02", 1),
        new PetFish("薄荷鱼3号", "basslets03", 1),
        new PetFish("战斗鱼1号", "batfish01", 1),
        new PetFish("战斗鱼2号", "batfish02", 1),
        new PetFish("战斗鱼3号", "batfish03", 1),
        new PetFish("战斗鱼4号", "batfish04", 1),
        new PetFish("电池鱼1号", "batteryfish01", 1),
        new PetFish("电池鱼2号", "batteryfish02", 1),
        new PetFish("蜜蜂鱼1号", "beefish01", 1),
        new PetFish("搏鱼1号", "betta01", 1),
        new PetFish("搏鱼2号", "betta02", 1),
        new PetFish("搏鱼3号", "betta03", 1),
        new PetFish("粘鱼1号", "blenny01", 1),
        new PetFish("粘鱼2号", "blenny02", 1),
        new PetFish("粘鱼3号", "blenny03", 1),
        new PetFish("箱鱼1号", "boxfish01", 1),
        new PetFish("箱鱼2号", "boxfish02", 1),
        new PetFish("箱鱼3号", "boxfish03", 1),
        new PetFish("箱鱼4号", "boxfish04", 1),
        new PetFish("箱鱼5号", "boxfish05", 1),
        new PetFish("箱鱼6号", "boxfish06", 1),
        new PetFish("箱鱼7号", "boxfish07", 1),
        new PetFish("箱鱼8号", "boxfish08", 1),
        new PetFish("蝴蝶鱼1号", "butterflyfish01", 1),
        new PetFish("蝴蝶鱼2号", "butterflyfish02", 1),
        new PetFish("蝴蝶鱼3号", "butterflyfish03", 1),
        new PetFish("蝴蝶鱼4号", "butterflyfish04", 1),
        new PetFish("蝴蝶鱼5号", "butterflyfish05", 1),
        new PetFish("蝴蝶鱼6号", "butterflyfish06", 1),
        new PetFish("蝴蝶鱼7号", "butterflyfish07", 1),
        new PetFish("蝴蝶鱼8号", "butterflyfish08", 1),
        new PetFish("蝴蝶鱼9号", "butterflyfish09", 1),
        new PetFish("蝴蝶鱼10号", "butterflyfish10", 1),
        new PetFish("蝴蝶鱼11号", "butterflyfish11", 1),
        new PetFish("教主鱼1号", "cardinal01", 1),
        new PetFish("教主鱼2号", "cardinal02", 1),
        new PetFish("教主鱼3号", "cardinal03", 1),
        new PetFish("教主鱼4号", "cardinal04", 1),
        new PetFish("小猫鱼1号", "catfish01", 1),
        new PetFish("小猫鱼2号", "catfish02", 1),
        new PetFish("小猫鱼3号", "catfish04", 1),
        new PetFish("小猫鱼4号", "catfish05", 1),
        new PetFish("小猫鱼5号", "catfish06", 1),
        new PetFish("小猫鱼6号", "catfish07", 1),
        new PetFish("小猫鱼7号", "catfish08", 1),
        new PetFish("小猫鱼8号", "catfish09", 1),
        new PetFish("小猫鱼9号", "catfish10", 1),
        new PetFish("小猫鱼10号", "catfish11", 1),
        new PetFish("小猫鱼11号", "catfish14", 1),
        new PetFish("小猫鱼12号", "catfish15", 1),
        new PetFish("光鳃鱼1号", "chromis01", 1),
        new PetFish("光鳃鱼2号", "chromis02", 1),
        new PetFish("光鳃鱼3号", "chromis03", 1),
        new PetFish("光鳃鱼4号", "chromis04", 1),
        new PetFish("怪物鱼1号", "clione01", 1),
        new PetFish("怪物鱼2号", "clione02", 1),
        new PetFish("怪物鱼3号", "clione03", 1),
        new PetFish("云鱼1号", "cloudfish01", 1),
        new PetFish("云鱼2号", "cloudfish02", 1),
        new PetFish("小丑鱼1号", "clown01", 1),
        new PetFish("小丑鱼2号", "clown02", 1),
        new PetFish("小丑鱼3号", "clown03", 1),
        new PetFish("小丑鱼4号", "clown04", 1),
        new PetFish("小丑鱼5号", "clown05", 1),
        new PetFish("小丑鱼6号", "clown06", 1),
        new PetFish("小蟹1号", "crab01", 1),
        new PetFish("小蟹2号", "crab02", 1),
        new PetFish("小蟹3号", "crab03", 1),
        new PetFish("小蟹4号", "crab04", 1),
        new PetFish("小蟹5号", "crab05", 1),
        new PetFish("金枪鱼1号", "dartfish01", 1),
        new PetFish("金枪鱼2号", "dartfish02", 1),
        new PetFish("金枪鱼3号", "dartfish03", 1),
        new PetFish("金枪鱼4号", "dartfish04", 1),
        new PetFish("金枪鱼5号", "dartfish05", 1),
        new PetFish("金枪鱼6号", "dartfish06", 1),
        new PetFish("小狗鱼1号", "dogfish01", 1),
        new PetFish("小狗鱼2号", "dogfish02", 1),
        new PetFish("小狗鱼3号", "dogfish03", 1),
        new PetFish("小狗鱼4号", "dogfish04", 1),
        new PetFish("小狗鱼5号", "dogfish05", 1),
        new PetFish("小狗鱼6号", "dogfish06", 1),
        new PetFish("小狗鱼7号", "dogfish07", 1),
        new PetFish("小狗鱼8号", "dogfish08", 1),
        new PetFish("小狗鱼9号", "dogfish09", 1),
        new PetFish("小狗鱼10号", "dogfish14", 1),
        new PetFish("小狗鱼11号", "dogfish15", 1),
        new PetFish("小狗鱼12号", "dogfish16", 1),
        new PetFish("海豚1号", "dolphin01", 1),
        new PetFish("海豚2号", "dolphin02", 1),
        new PetFish("海豚3号", "dolphin03", 1),
        new PetFish("海豚4号", "dolphin04", 1),
        new PetFish("龙鱼1号", "dragonets01", 2),
        new PetFish("龙鱼2号", "dragonets02", 2),
        new PetFish("龙鱼3号", "dragonets03", 2),
        new PetFish("橄榄球鱼1号", "dunkleosteus01", 2),
        new PetFish("橄榄球鱼2号", "dunkleosteus02", 2),
        new PetFish("蛇形鱼1号", "eels01", 2),
        new PetFish("蛇形鱼2号", "eels02", 2),
        new PetFish("蛇形鱼3号", "eels03", 2),
        new PetFish("蛇形鱼4号", "eels04", 2),
        new PetFish("大象鱼1号", "elephantfish01", 2),
        new PetFish("食物鱼1号", "foodfish01", 2),
        new PetFish("食物鱼2号", "foodfish02", 2),
        new PetFish("狐狸鱼1号", "foxfish01", 2),
        new PetFish("水果鱼1号", "fruitfish01", 2),
        new PetFish("水果鱼2号", "fruitfish02", 2),
        new PetFish("水果鱼3号", "fruitfish10", 2),
        new PetFish("水果鱼4号", "fruitfish11", 2),
        new PetFish("水果鱼5号", "fruitfish12", 2),
        new PetFish("水果鱼6号", "fruitfish13", 2),
        new PetFish("水果鱼7号", "fruitfish14", 2),
        new PetFish("水果鱼8号", "fruitfish15", 2),
        new PetFish("水果鱼9号", "fruitfish16", 2),
        new PetFish("玻璃鱼1号", "glassfish01", 2),
        new PetFish("刺鳍鱼1号", "goby01", 2),
        new PetFish("刺鳍鱼2号", "goby02", 2),
        new PetFish("刺鳍鱼3号", "goby03", 2),
        new PetFish("刺鳍鱼4号", "goby04", 2),
        new PetFish("刺鳍鱼5号", "goby05", 2),
        new PetFish("刺鳍鱼6号", "goby06", 2),
        new PetFish("金鱼1号", "goldfish01", 2),
        new PetFish("金鱼2号", "goldfish02", 2),
        new PetFish("金鱼3号", "goldfish03", 2),
        new PetFish("金鱼4号", "goldfish04", 2),
        new PetFish("金鱼5号", "goldfish05", 2),
        new PetFish("金鱼6号", "goldfish06", 2),
        new PetFish("斑点鱼1号", "grouper01", 2),
        new PetFish("斑点鱼2号", "grouper02", 2),
        new PetFish("斑点鱼3号", "grouper03", 2),
        new PetFish("斑点鱼4号", "grouper04", 2),
        new PetFish("古比鱼1号", "guppy01", 2),
        new PetFish("古比鱼2号", "guppy02", 2),
        new PetFish("古比鱼2号", "guppy03", 2),
        new PetFish("万圣节鱼1号", "halloweenfish01", 2),
        new PetFish("万圣节鱼2号", "halloweenfish02", 2),
        new PetFish("万圣节鱼3号", "halloweenfish03", 2),
        new PetFish("万圣节鱼4号", "halloweenfish04", 2),
        new PetFish("万圣节鱼5号", "halloweenfish05", 2),
        new PetFish("万圣节鱼6号", "halloweenfish06", 2),
        new PetFish("万圣节鱼7号", "halloweenfish07", 2),
        new PetFish("万圣节鱼8号", "halloweenfish08", 2),
        new PetFish("万圣节鱼9号", "halloweenfish09", 2),
        new PetFish("万圣节鱼10号", "halloweenfish10", 2),
        new PetFish("万圣节鱼11号", "halloweenfish11", 2),
        new PetFish("万圣节鱼12号", "halloweenfish12", 2),
        new PetFish("万圣节鱼13号", "halloweenfish13", 2),
        new PetFish("万圣节鱼14号", "halloweenfish14", 2),
        new PetFish("万圣节鱼15号", "halloweenfish15", 2),
        new PetFish("万圣节鱼16号", "halloweenfish16", 2),
        new PetFish("万圣节鱼17号", "halloweenfish17", 2),
        new PetFish("万圣节鱼18号", "halloweenfish18", 2),
        new PetFish("万圣节鱼19号", "halloweenfish19", 2),
        new PetFish("万圣节鱼20号", "halloweenfish20", 2),
        new PetFish("万圣节鱼21号", "halloweenfish21", 2),
        new PetFish("万圣节鱼22号", "halloweenfish22", 2),
        new PetFish("万圣节鱼23号", "halloweenfish23", 2),
        new PetFish("万圣节鱼24号", "halloweenfish24", 2),
        new PetFish("万圣节鱼25号", "halloweenfish25", 2),
        new PetFish("万圣节鱼26号", "halloweenfish26", 2),
        new PetFish("万圣节鱼27号", "halloweenfish27", 2),
        new PetFish("万圣节鱼28号", "halloweenfish28", 2),
        new PetFish("万圣节鱼29号", "halloweenfish29", 2),
        new PetFish("万圣节鱼30号", "halloweenfish30", 2),
        new PetFish("万圣节鱼31号", "halloweenfish31", 2),
        new PetFish("万圣节鱼32号", "halloweenfish32", 2),
        new PetFish("万圣节鱼33号", "halloweenfish33", 2),
        new PetFish("万圣节鱼34号", "halloweenfish34", 2),
        new PetFish("万圣节鱼35号", "halloweenfish35", 2),
        new PetFish("万圣节鱼36号", "halloweenfish36", 2),
        new PetFish("万圣节鱼37号", "halloweenfish37", 2),
        new PetFish("万圣节鱼38号", "halloweenfish38", 2),
        new PetFish("万圣节鱼39号", "halloweenfish39", 2),
        new PetFish("万圣节鱼40号", "halloweenfish40", 2),
        new PetFish("万圣节鱼41号", "halloweenfish41", 2),
        new PetFish("贝壳蟹1号", "hermitcrab01", 2),
        new PetFish("贝壳蟹2号", "hermitcrab02", 2),
        new PetFish("贝壳蟹3号", "hermitcrab03", 2),
        new PetFish("贝壳蟹4号", "hermitcrab04", 2),
        new PetFish("河马1号", "hippo01", 2),
        new PetFish("河马2号", "hippo02", 2),
        new PetFish("河马3号", "hippo03", 2),
        new PetFish("河马4号", "hippo04", 2),
        new PetFish("河马5号", "hippo05", 2),
        new PetFish("马哈鱼1号", "horseshoecrab01", 2),
        new PetFish("马哈鱼2号", "horseshoecrab02", 2),
        new PetFish("马哈鱼3号", "horseshoecrab03", 2),
        new PetFish("冰鱼1号", "icefish01", 2),
        new PetFish("冰鱼2号", "icefish02", 2),
        new PetFish("冰鱼3号", "icefish03", 2),
        new PetFish("冰鱼4号", "icefish04", 2),
        new PetFish("冰鱼5号", "icefish05", 2),
        new PetFish("河豚1号", "ichthyosaurs01", 2),
        new PetFish("河豚2号", "ichthyosaurs02", 2),
        new PetFish("珍珠鱼1号", "jawfish01", 2),
        new PetFish("珍珠鱼2号", "jawfish02", 2),
        new PetFish("水母1号", "jellyfish01", 2),
        new PetFish("水母2号", "jellyfish02", 2),
        new PetFish("水母3号", "jellyfish03", 2),
        new PetFish("水母4号", "jellyfish04", 2),
        new PetFish("水母5号", "jellyfish05", 2),
        new PetFish("水母6号", "jellyfish06", 2),
        new PetFish("水母7号", "jellyfish07", 2),
        new PetFish("水母8号", "jellyfish09", 2),
        new PetFish("水母9号", "jellyfish10", 2),
        new PetFish("娃娃鱼1号", "kappa01", 3),
        new PetFish("娃娃鱼2号", "kappa02", 3),
        new PetFish("娃娃鱼3号", "kappa03", 3),
        new PetFish("锦鲤鱼1号", "koifish01", 3),
        new PetFish("锦鲤鱼2号", "koifish02", 3),
        new PetFish("灯泡鱼1号", "lightballfish01", 3),
        new PetFish("灯泡鱼2号", "lightballfish02", 3),
        new PetFish("狮子鱼1号", "lionfish01", 3),
        new PetFish("狮子鱼2号", "lionfish02", 3),
        new PetFish("狮子鱼3号", "lionfish03", 3),
        new PetFish("狮子鱼4号", "lionfish04", 3),
        new PetFish("狮子鱼5号", "lionfish05", 3),
        new PetFish("滑齿龙鱼1号", "liopleurodon01", 3),
        new PetFish("滑齿龙鱼2号", "liopleurodon02", 3),
        new PetFish("海牛1号", "manatee01", 3),
        new PetFish("海牛2号", "manatee02", 3),
        new PetFish("海牛3号", "manatee03", 3),
        new PetFish("海象4号", "manatee04", 3),
        new PetFish("孕妇鱼1号", "materpiscis01", 3),
        new PetFish("孕妇鱼2号", "materpiscis02", 3),
        new PetFish("美人鱼1号", "mermaid01", 3),
        new PetFish("美人鱼2号", "mermaid02", 3),
        new PetFish("美人鱼3号", "mermaid03", 3),
        new PetFish("美人鱼4号", "mermaid04", 3),
        new PetFish("美人鱼5号", "mermaid05", 3),
        new PetFish("美人鱼6号", "mermaid06", 3),
        new PetFish("美人鱼7号", "mermaid08", 3),
        new PetFish("美人鱼8号", "mermaid12", 3),
        new PetFish("导弹鱼1号", "molamola01", 3),
        new PetFish("导弹鱼2号", "molamola02", 3),
        new PetFish("导弹鱼3号", "molamola03", 3),
        new PetFish("和尚鱼1号", "monkfish01", 3),
        new PetFish("老鼠鱼1号", "mousefish01", 3),
        new PetFish("盔甲鱼1号", "mummyfish01", 3),
        new PetFish("音乐鱼1号", "musicfish01", 3),
        new PetFish("音乐鱼2号", "musicfish02", 3),
        new PetFish("音乐鱼3号", "musicfish03", 3),
        new PetFish("音乐鱼4号", "musicfish04", 3),
        new PetFish("音乐鱼5号", "musicfish05", 3),
        new PetFish("音乐鱼6号", "musicfish06", 3),
        new PetFish("音乐鱼7号", "musicfish07", 3),
        new PetFish("音乐鱼8号", "musicfish08", 3),
        new PetFish("音乐鱼9号", "musicfish09", 3),
        new PetFish("音乐鱼10号", "musicfish10", 3),
        new PetFish("音乐鱼11号", "musicfish11", 3),
        new PetFish("音乐鱼12号", "musicfish12", 3),
        new PetFish("音乐鱼13号", "musicfish13", 3),
        new PetFish("音乐鱼14号", "musicfish14", 3),
        new PetFish("音乐鱼15号", "musicfish15", 3),
        new PetFish("音乐鱼16号", "musicfish16", 3),
        new PetFish("海螺1号", "nautilus01", 3),
        new PetFish("海螺2号", "nautilus02", 3),
        new PetFish("海螺3号", "nautilus03", 3),
        new PetFish("墨鱼1号", "octopus01", 3),
        new PetFish("墨鱼2号", "octopus02", 3),
        new PetFish("墨鱼3号", "octopus03", 3),
        new PetFish("墨鱼4号", "octopus04", 3),
        new PetFish("墨鱼5号", "octopus05", 3),
        new PetFish("鹦鹉鱼1号", "parrotfish01", 3),
        new PetFish("鹦鹉鱼2号", "parrotfish02", 3),
        new PetFish("鹦鹉鱼3号", "parrotfish03", 3),
        new PetFish("企鹅1号", "penguin01", 3),
        new PetFish("企鹅2号", "penguin02", 3),
        new PetFish("企鹅3号", "penguin03", 3),
        new PetFish("企鹅4号", "penguin04", 3),
        new PetFish("电话鱼1号", "phonefish01", 3),
        new PetFish("水虎鱼1号", "piranha01", 3),
        new PetFish("植物鱼2号", "plantfish01", 3),
        new PetFish("植物鱼3号", "plantfish02", 3),
        new PetFish("植物鱼4号", "plantfish03", 3),
        new PetFish("植物鱼5号", "plantfish04", 3),
        new PetFish("植物鱼6号", "plantfish05", 3),
        new PetFish("植物鱼7号", "plantfish06", 3),
        new PetFish("植物鱼8号", "plantfish07", 3),
        new PetFish("植物鱼9号", "plantfish08", 3),
        new PetFish("植物鱼10号", "plantfish09", 3),
        new PetFish("植物鱼11号", "plantfish10", 3),
        new PetFish("植物鱼12号", "plantfish11", 3),
        new PetFish("植物鱼13号", "plantfish12", 3),
        new PetFish("植物鱼14号", "plantfish13", 3),
        new PetFish("植物鱼15号", "plantfish14", 3),
        new PetFish("植物鱼16号", "plantfish15", 3),
        new PetFish("植物鱼17号", "plantfish16", 3),
        new PetFish("植物鱼18号", "plantfish24", 3),
        new PetFish("植物鱼19号", "plantfish25", 3),
        new PetFish("植物鱼20号", "plantfish29", 3),
        new PetFish("植物鱼21号", "plantfish30", 3),
        new PetFish("植物鱼22号", "plantfish31", 3),
        new PetFish("植物鱼23号", "plantfish32", 3),
        new PetFish("鸭嘴兽1号", "platypus01", 3),
        new PetFish("鸭嘴兽2号", "platypus02", 3),
        new PetFish("水龙1号", "plesiosaurus01", 3),
        new PetFish("水龙2号", "plesiosaurus02", 3),
        new PetFish("水龙3号", "plesiosaurus03", 3),
        new PetFish("水龙4号", "plesiosaurus04", 3),
        new PetFish("水龙5号", "plesiosaurus05", 3),
        new PetFish("北极熊1号", "polarbear01", 3),
        new PetFish("北极熊2号", "polarbear02", 3),
        new PetFish("北极熊3号", "polarbear03", 3),
        new PetFish("北极熊4号", "polarbear04", 3),
        new PetFish("星星鱼1号", "puffer01", 3),
        new PetFish("星星鱼2号", "puffer02", 3),
        new PetFish("星星鱼3号", "puffer03", 3),
        new PetFish("星星鱼4号", "puffer04", 3),
        new PetFish("兔子鱼1号", "rabbitfish01", 3),
        new PetFish("兔子鱼2号", "rabbitfish02", 3),
        new PetFish("兔子鱼3号", "rabbitfish03", 3),
        new PetFish("兔子鱼4号", "rabbitfish04", 3),
        new PetFish("兔子鱼5号", "rabbitfish05", 3),
        new PetFish("兔子鱼6号", "rabbitfish06", 3), new PetFish("放射鱼1号", "ray01", 3),
        new PetFish("放射鱼2号", "ray02", 3),
        new PetFish("放射鱼3号", "ray03", 3),
        new PetFish("放射鱼4号", "ray04", 3),
        new PetFish("放射鱼5号", "ray05", 3),
        new PetFish("放射鱼6号", "ray06", 3),
        new PetFish("放射鱼7号", "ray07", 3),
        new PetFish("缎带鱼1号", "ribbonfish01", 3),
        new PetFish("缎带鱼2号", "ribbonfish02", 3),
        new PetFish("缎带鱼3号", "ribbonfish03", 3),
        new PetFish("机械鱼1号", "robotfish01", 3),
        new PetFish("鲑鱼1号", "salmon01", 3),
        new PetFish("鲑鱼2号", "salmon02", 3),
        new PetFish("海马1号", "seahorse01", 4),
        new PetFish("海马2号", "seahorse02", 4),
        new PetFish("海马3号", "seahorse03", 4),
        new PetFish("海马4号", "seahorse04", 4),
        new PetFish("海马5号", "seahorse05", 4),
        new PetFish("海马6号", "seahorse06", 4), new PetFish("海豹1号", "seal01", 4),
        new PetFish("海豹2号", "seal02", 4),
        new PetFish("海豹3号", "seal03", 4),
        new PetFish("海豹4号", "seal04", 4),
        new PetFish("海豹5号", "seal05", 4),
        new PetFish("鲨鱼1号", "shark01", 4),
        new PetFish("鲨鱼2号", "shark02", 4),
        new PetFish("鲨鱼3号", "shark03", 4),
        new PetFish("鲨鱼4号", "shark04", 4),
        new PetFish("鲨鱼5号", "shark05", 4),
        new PetFish("鲨鱼6号", "shark06", 4),
        new PetFish("鲨鱼7号", "shark07", 4),
        new PetFish("鲨鱼8号", "shark08", 4),
        new PetFish("鲨鱼9号", "shark09", 4),
        new PetFish("绵羊鱼1号", "sheepfish01", 4),
        new PetFish("潜艇鱼1号", "shonisaurus01", 4),
        new PetFish("潜艇鱼1号", "shonisaurus01", 4),
        new PetFish("潜艇鱼2号", "shonisaurus02", 4),
        new PetFish("小虾1号", "shrimp01", 4),
        new PetFish("小虾2号", "shrimp02", 4),
        new PetFish("小虾3号", "shrimp03", 4),
        new PetFish("小虾4号", "shrimp04", 4),
        new PetFish("小虾5号", "shrimp05", 4),
        new PetFish("小虾6号", "shrimp06", 4),
        new PetFish("小虾7号", "shrimp07", 4),
        new PetFish("小虾8号", "shrimp08", 4),
        new PetFish("小虾9号", "shrimp09", 4),
        new PetFish("小虾10号", "shrimp10", 4),
        new PetFish("小虾11号", "shrimp11", 4),
        new PetFish("小虾12号", "shrimp12", 4),
        new PetFish("小虾13号", "shrimp13", 4),
        new PetFish("运动鱼1号", "sportsfish01", 4),
        new PetFish("运动鱼2号", "sportsfish02", 4),
        new PetFish("运动鱼3号", "sportsfish03", 4),
        new PetFish("运动鱼4号", "sportsfish04", 4),
        new PetFish("运动鱼5号", "sportsfish05", 4),
        new PetFish("运动鱼6号", "sportsfish06", 4),
        new PetFish("运动鱼7号", "sportsfish07", 4),
        new PetFish("运动鱼8号", "sportsfish08", 4),
        new PetFish("运动鱼9号", "sportsfish09", 4),
        new PetFish("运动鱼10号", "sportsfish10", 4),
        new PetFish("黑斑鱼1号", "spotfish01", 4),
        new PetFish("黑斑鱼2号", "spotfish02", 4),
        new PetFish("黑斑鱼3号", "spotfish03", 4),
        new PetFish("乌贼1号", "squid01", 4),
        new PetFish("乌贼2号", "squid02", 4),
        new PetFish("乌贼3号", "squid03", 4),
        new PetFish("乌贼4号", "squid04", 4),
        new PetFish("乌贼5号", "squid05", 4),
        new PetFish("甜品鱼1号", "sweetfish01", 4),
        new PetFish("甜品鱼2号", "sweetfish02", 4),
        new PetFish("甜品鱼3号", "sweetfish03", 4),
        new PetFish("甜品鱼4号", "sweetfish04", 4),
        new PetFish("甜品鱼5号", "sweetfish05", 4),
        new PetFish("甜品鱼6号", "sweetfish06", 4),
        new PetFish("甜品鱼7号", "sweetfish07", 4),
        new PetFish("甜品鱼8号", "sweetfish08", 4),
        new PetFish("甜品鱼9号", "sweetfish09", 4),
        new PetFish("刺猬鱼1号", "swellfish01", 4),
        new PetFish("刺猬鱼2号", "swellfish02", 4),
        new PetFish("刺猬鱼3号", "swellfish03", 4),
        new PetFish("刀鱼1号", "swordfish01", 4),
        new PetFish("刀鱼2号", "swordfish02", 4),
        new PetFish("国旗鱼1号", "tang01", 4),
        new PetFish("国旗鱼2号", "tang02", 4),
        new PetFish("国旗鱼3号", "tang03", 4),
        new PetFish("国旗鱼4号", "tang04", 4),
        new PetFish("国旗鱼5号", "tang05", 4),
        new PetFish("国旗鱼6号", "tang06", 4),
        new PetFish("国旗鱼7号", "tang07", 4),
        new PetFish("国旗鱼8号", "tang08", 4),
        new PetFish("国旗鱼9号", "tang09", 4),
        new PetFish("标靶鱼1号", "targetfish01", 4),
        new PetFish("比目鱼1号", "triggerfish01", 4),
        new PetFish("比目鱼2号", "triggerfish02", 4),
        new PetFish("比目鱼3号", "triggerfish03", 4),
        new PetFish("比目鱼4号", "triggerfish04", 4),
        new PetFish("海龟1号", "turtle01", 4),
        new PetFish("海龟2号", "turtle02", 4),
        new PetFish("海龟3号", "turtle03", 4),
        new PetFish("海龟4号", "turtle05", 4),
        new PetFish("海龟5号", "turtle06", 4),
        new PetFish("海龟6号", "turtle07", 4),
        new PetFish("海龟7号", "turtle08", 4),
        new PetFish("雨伞鱼1号", "umbrellafish01", 4),
        new PetFish("雨伞鱼2号", "umbrellafish02", 4),
        new PetFish("蔬菜鱼1号", "vegefish01", 4),
        new PetFish("海象1号", "walrus01", 4),
        new PetFish("鲸鱼1号", "whale01", 4),
        new PetFish("鲸鱼2号", "whale02", 4),
        new PetFish("鲸鱼3号", "whale03", 4),
        new PetFish("濑鱼1号", "wrasse01", 4),
        new PetFish("濑鱼2号", "wrasse02", 4),
        new PetFish("濑鱼3号", "wrasse03", 4)
    };
    /**
     * Pixels added to x and y on each move(); never 0, since the constructor replaces 0, decay
     * stops at magnitude 1, acceleration needs a nonzero value and the touch dash sets 12 or -12.
     */
    private int speedX;
    private int speedY;
    /**
     * Set by a sound-playing touch; while set, updateMotion only decays speed and draw advances
     * the animation twice as fast and shows the status bar.
     */
    private boolean alarmed = false;
    /**
     * Set by frighten() and cleared when frightenTimer runs out; in the shown code it only makes
     * draw show the status bar.
     */
    private boolean frightened = false;
    /**
     * Countdown in updateMotion calls, which happen once per move().
     */
    private int frightenTimer = 0;

    public PetFish(String fishName, String spriteCode, int fishGrade) {
        this.name = fishName;
        this.code = spriteCode;
        this.grade = fishGrade;
        this.animFrame = 0;

        // random.nextInt() % 3 keeps the sign of the random int, so each component starts in
        // -2..2; the checks below turn 0 into 1, leaving -2, -1, 1 or 2.
        this.speedX = random.nextInt() % 3;
        this.speedY = random.nextInt() % 3;
        // The starting position is anywhere on screen; the spawn path keeps it, since clone() also
        // runs this constructor.
        this.setX(Math.abs(random.nextInt()) % GameLoop.screenWidth);
        this.setY(Math.abs(random.nextInt()) % GameLoop.screenHeight);
        if (this.speedX == 0) {
            this.speedX = 1;
        }
        if (this.speedY == 0) {
            this.speedY = 1;
        }

        this.vitality = 100;
    }

    /**
     * speciesIndex must be a valid index into species, or the array access throws. The returned
     * fish is a fresh object; the template itself is not placed in the scene.
     */
    public static PetFish spawnFromSpecies(int speciesIndex) {
        // Checks entry 1, not entry 0, because entry 0 correctly holds index 0; a 0 at entry 1
        // means the table has not been numbered yet, so numbering runs once on the first spawn.
        if (PetFish.species[1].index == 0) {
            // assign each species its position in the table
            for (int i = 0; i < species.length; i++) {
                species[i].index = i;
            }
        }
        // The clone gets new random speed and position, vitality 100 and age 0; only name, code
        // and grade come from the template.
        PetFish fish = species[speciesIndex].clone();
        fish.index = speciesIndex;
        // Gives the fish the id under which its recorded sound is looked up when it is touched.
        fish.ownerId = GameLoop.getMainScene().nextFreeId();
        // Loads this fish's sprites after its code is set; the sprite fields stay null until then,
        // and draw skips the picture while they are null.
        GameLoop.imageLoader.loadSprites(2, fish);
        return fish;
    }

    /**
     * Grades 2, 3 and 4 get their own labels; every other value, including 1, 0 and anything out
     * of range, falls to the default label.
     */
    public static String gradeName(int grade) {
        switch (grade) {
            case 2:
                return "中级";
            case 3:
                return "高级";
            case 4:
                return "超级";
            default:
                return "初级";
        }
    }

    /**
     * Integer division truncates, e.g. ageTicks 1500 gives 25 hours and 1 day, while 1439 gives 23
     * hours and 0 days.
     */
    private long getAgeDays() {
        return getAgeHours() / 24;
    }

    private long getAgeHours() {
        return ageTicks / 60;
    }

    /**
     * 更新鱼的运动状态：速度变化和转向
     */
    private void updateMotion() {
        // Java's % keeps the sign, so action lies in -999..999; about one value in five passes the
        // multiple-of-5 test below, negative multiples included.
        int action = random.nextInt() % 1000;
        if (action % 5 == 0) {
            // 受惊时强制减速
            if (alarmed) {
                // -5 is a multiple of 5 but not of 500, so an alarmed fish always takes the
                // slowing branch and never hits the direction flip below.
                action = -5;
            }

            // Snapshots keep the checks below from seeing a value already changed in this same
            // step.
            int vx = speedX;
            int vy = speedY;

            // Positive multiples of 5 speed up; 0 and negative multiples slow down. Acceleration
            // only touches magnitudes 1..5, so it tops out at 6 and leaves the touch-dash speed of
            // 12 alone.
            if (action > 0) {
                // 随机加速运动
                if (vx > 0 && vx < 6) {
                    // Each axis grows by one away from zero, e.g. speedX 3 becomes 4 and -5
                    // becomes -6.
                    speedX++;
                }
                if (vy > 0 && vy < 6) {
                    speedY++;
                }
                if (vx < 0 && vx > -6) {
                    speedX--;
                }
                if (vy < 0 && vy > -6) {
                    speedY--;
                }
            } else {
                // 衰减运动速度
                if (vx > 1) {
                    speedX--;
                }
                if (vy > 1) {
                    speedY--;
                }
                if (vx < -1) {
                    speedX++;
                }
                if (vy < -1) {
                    speedY++;
                }

                // 若速度已恢复正常，解除受惊状态
                if (alarmed && (Math.abs(speedX) < 4 || Math.abs(speedY) < 4)) {
                    // Clears when either axis drops below 4. A dash at 12 on both axes therefore
                    // needs nine slowing steps (12 down to 3) before the alarm lifts, with one
                    // step per qualifying updateMotion call.
                    alarmed = false;
                }
            }
        }

        // 随机改变运动方向
        if (action % 500 == 0) {
            // Reached only when action is 0, 500 or -500, because every multiple of 500 is also a
            // multiple of 5; the fish has just sped up (500) or slowed (0, -500) and now reverses
            // both axes.
            speedX = -speedX;
            speedY = -speedY;
        }

        // 更新受惊计时器
        if (frightened) {
            // frighten() sets 50, so the frightened flag lasts 50 calls of move().
            frightenTimer--;
            if (frightenTimer <= 0) {
                frightened = false;
            }
        }
    }

    @Override
    public void release() {
        // After this, draw finds a null sprite on both facing directions and skips the picture,
        // though the status bar can still be drawn; leftSprite is left as it is.
        if (image != null) {
            image = null;
        }
        if (rightSprite != null) {
            rightSprite = null;
        }
    }

    @Override
    public void onTouch(int clickX, int clickY) {
        // Only the left third of the sprite's width counts as a hit, over its full height.
        int clickableWidth = getWidth() / 3;
        int clickableHeight = getHeight();

        // Bounds are strict, so the edges themselves miss; e.g. x 100 and width 90 give a 30-wide
        // zone that accepts clickX 101..129.
        if (clickX <= x || clickX >= x + clickableWidth) {
            return;
        }
        if (clickY <= y || clickY >= y + clickableHeight) {
            return;
        }

        // Without a recorded sound for this owner id, the touch starts teaching instead of
        // playing.
        if (!FishSoundManager.isFishSoundReady(ownerId)) {
            // The controller is made the dialog listener and given this fish before the dialog
            // opens, so the dialog's answer is routed to this fish.
            ShopController shopController = ShopController.getInstance();
            PopupDialog.setListener(shopController);
            shopController.setFish(this);
            PopupDialog.show(
                new String[]{"小鱼语言学习", "请对着小鱼教会它说话，最多15秒", "说完后按下“对勾”小鱼就可学会"},
                leftSprite);
            // Sounds are reloaded after the dialog is shown; this touch plays nothing.
            FishSoundManager.reloadSounds();
        } else {
            FishSoundManager.startFishSound(this);
            // Keeps each axis's sign but jumps to magnitude 12, twice the cap of random
            // acceleration; updateMotion then slows it while alarmed.
            speedX = (speedX > 0) ? 12 : -12;
            speedY = (speedY > 0) ? 12 : -12;
            alarmed = true;
        }
    }

    /**
     * 增加鱼的年龄计数
     */
    public void addAge(long deltaTicks) {
        ageTicks += deltaTicks;
    }

    @Override
    public void draw() {
        // Dead fish are neither drawn nor animated; animFrame stays frozen until vitality rises
        // above 0 again.
        Graphics gfx = GameLoop.graphics;
        if (vitality <= 0) {
            return;
        }

        Box spriteBox;
        // Only a positive speedX uses rightSprite; any other value uses the inherited image.
        if (speedX > 0) {
            spriteBox = rightSprite;
        } else {
            spriteBox = image;
        }

        if (spriteBox != null) {
            // The sheet holds three frames side by side; e.g. a 270-pixel-wide sheet gives
            // 90-pixel frames, and frameIndex 2 starts at 180.
            int srcWidth = spriteBox.getWidth() / 3;
            // animFrame 0..11 divided by 4 gives frames 0, 1, 2, each held for four draws, or two
            // while alarmed.
            int frameIndex = animFrame / 4;
            // 衰弱闪烁效果
            if (!isWeak() || animFrame % 3 != 0) {
                // A weak fish skips drawing on frames where animFrame is a multiple of 3 (0, 3, 6,
                // 9), which makes it blink.
                gfx.drawSpriteRegion(spriteBox.image, x, y, srcWidth, spriteBox.getHeight(), srcWidth * frameIndex);
            }
        }

        // 宽度 50 像素，高度 5 像素
        if (alarmed || frightened || GameProgress.tutorialDone) {
            // Shown while alarmed or frightened, or always once GameProgress.tutorialDone is set.
            gfx.setColor(0xff0000);
            gfx.drawRect(x + 20, y - 2, 50, 5);
            gfx.setColor(0xffff00);
            // Multiplying before dividing keeps integer precision: vitality 60 gives 50 * 60 / 100
            // = 30 pixels, and 7 gives 3.
            gfx.drawRect(x + 20, y - 2, 50 * vitality / 100, 5);
            gfx.setColor(0);
            gfx.fillRect(x + 20, y - 2, 50, 5);

            long ageDays = getAgeDays();
            // Under one day the label counts hours, so ageTicks 300 reads as 5 hours; from 1440
            // ticks on it counts whole days.
            gfx.drawShadowText(ageDays <= 0 ? "年龄" + getAgeHours() + "小时" : "年龄" + ageDays + "天",
                x + 20, y - 23);
        }

        animFrame++;
        // Alarmed fish advance two steps per draw; 12 is even, so the wrap below still lands on 0.
        if (alarmed) {
            animFrame++;
        }
        animFrame %= 12;
    }

    public void setAge(long ageTicks) {
        this.ageTicks = ageTicks;
    }

    public void setRightSprite(Box rightImage) {
        this.rightSprite = rightImage;
    }

    public void setLeftSprite(Box leftImage) {
        this.leftSprite = leftImage;
    }

    /**
     * Builds a fresh fish from name, code and grade alone, so vitality, age, index, owner id,
     * speeds and sprites are not copied; spawnFromSpecies fills in index, owner id and sprites
     * afterwards.
     */
    @Override
    public PetFish clone() {
        return new PetFish(getName(), getCode(), getGrade());
    }

    /**
     * 减少鱼的生命力，若生命力归零或以下则显示死亡提示
     */
    public void reduceVitality(int amount) {
        // No lower bound: vitality can go below 0, and a negative amount raises it without the cap
        // that setVitality applies.
        vitality = vitality - amount;
        // Fires on every call while dead, not only when vitality first crosses 0.
        if (isDead()) {
            GameLoop.getHintScene().showMessage(HintPanel.lossMessages);
        }
    }

    public void setVitality(int vitality) {
        // Caps only the top; zero or negative values are stored and make the fish dead.
        if (vitality > 100) {
            this.vitality = 100;
        } else {
            this.vitality = vitality;
        }
    }

    public void setOwnerId(int userProfileId) {
        this.ownerId = userProfileId;
    }

    public long getAge() {
        return ageTicks;
    }

    public String getCode() {
        return code;
    }

    public int getVitality() {
        return vitality;
    }

    public int getIndex() {
        return index;
    }

    public int getGrade() {
        return grade;
    }

    public String getName() {
        return name;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void frighten() {
        frightened = true;
        frightenTimer = 50;
    }

    public boolean isDead() {
        return vitality <= 0;
    }

    public boolean isWeak() {
        // True for 1..15 inclusive; a dead fish (0 or below) is not weak.
        return (vitality <= 15) & (vitality > 0);
    }

    public void move() {
        // Moves first, then checks bounds, so the fish may end a step slightly past an edge before
        // turning back.
        x += speedX;
        y += speedY;

        // 边界反弹
        if ((x < 0 && speedX < 0)
            || (x > GameLoop.screenWidth - 20 && speedX > 0)) {
            // Speed flips only when the fish is out of bounds and still moving outward, so it does
            // not flip again each step while still outside. For example, with screenWidth 480, x
            // 467 and speedX 2, x is past 460, so speedX becomes -2.
            speedX = -speedX;
        }
        if ((y < 0 && speedY < 0)
            || (y > GameLoop.screenHeight - 40 && speedY > 0)) {
            // The bottom limit is 40 pixels above the screen edge, while the right limit is 20
            // pixels in from the edge.
            speedY = -speedY;
        }

        // Random speed changes come after the bounce, so a reversal here can send the fish outward
        // again; the bounce test corrects it on a later move.
        updateMotion();
    }
}
