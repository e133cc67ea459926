/*
 * Abstract storage whose subclasses supply the text, file and existence primitives. The concrete
 * helpers build on writeFile, readFile and exists and fix the paths for the aquarium data and the
 * anonymous medal history.
 */
package app.aquarium;

import java.io.OutputStream;

// 存储类
public abstract class SaveStore {

    public abstract String readText();

    public abstract void writeText(String text);

    public abstract void writeFile(String path, byte[] data);

    public abstract byte[] readFile(String path);

    public abstract OutputStream openOutput(String path);

    public abstract boolean exists(String path);

    // 保存鱼缸数据
    public void saveAquariumData(byte[] data) {
        writeFile("smartscale/aquarium/data", data);
    }

    // 加载鱼缸数据
    public byte[] loadAquariumData() {
        return readFile("smartscale/aquarium/data");
    }

    // 检查鱼缸数据是否存在
    public boolean hasAquariumData() {
        return exists("smartscale/aquarium/data");
    }

    // 保存匿名奖牌数据
    public void saveAnonymousMedal(byte[] data) {
        writeFile("smartscale/history/medal/anony", data);
    }

    // 加载匿名奖牌数据
    public byte[] loadAnonymousMedal() {
        return readFile("smartscale/history/medal/anony");
    }

    // 测试文件写入能力
    public boolean testWritable() {
        // Tests writability by writing a one-byte temp file and checking that it now exists; the
        // file is left in place.
        writeFile("smartscale/aquarium/temp", new byte[1]);
        return exists("smartscale/aquarium/temp");
    }
}
