/*
 * Keeps nine long counters per player plus a running total, a pending delta and two timestamps,
 * with load and save through two local files under history/medal and conversion to and from string
 * lists and a keyed stream layout. add() applies per-slot rules: slots 0 and 1 count at most once
 * per ten minutes, and slot 8 goes to pending and total. commit() rebuilds counts[8] from the disk
 * copy plus pending and rewrites both files, while restoreIfNewer copies disk counts[8] into the
 * account's settings when they differ. Many getters are aliases for getCount or getTotal.
 */
package gogo.gogomusic.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 奖牌设置等参数
 *累计分数为counts[8]
 */
public class ScaleHandle {
    // lastTime0 / lastTime1 limit increments of counts[0] / counts[1] to once every ten minutes
    private long[] counts = new long[9];
    private long lastTime0 = 0;
    private long lastTime1 = 0;

    /**
     * pending collects slot-8 additions since the last commit; total is the running sum, includes
     * pending, and is set from counts[8] when the main file is loaded.
     */
    private long pending = 0;
    private long total = 0;

    /**
     * Maps 'a'..'z' and 'A'..'Z' to 0..25 and '0'..'9' to 1..10, anything else to 0; e.g. 'c'
     * gives 2 and '7' gives 8.
     */
    public static int charToIndex(char c) {
        if ((c >= 'a') && (c <= 'z')) {
            return c - 'a';
        } else if ((c >= '0') && (c <= '9')) {
            return c - '0' + 1;
        }
        if ((c >= 'A') && (c <= 'Z')) {
            return c - 'A';
        }
        return 0;
    }

    /**
     * Reads the backup file anony_bak first, then the main file anony. Returns null when neither
     * exists, when the backup's user name differs from userName, or when the backup cannot be
     * read; otherwise the main file's values win, falling back to the backup's counts (with zero
     * total and timestamps) if the main file is absent or unreadable.
     */
    public static ScaleHandle loadFromDisk(String userName) {// 从本地读取成绩
        File history_engin = new File(AppConfig.getBaseDir()
                + "/history/medal/anony");
        File history_eng = new File(AppConfig.getBaseDir()
                + "/history/medal/anony_bak");
        if (!history_eng.exists() && !history_engin.exists())
            return null;

        ScaleHandle output = new ScaleHandle();

        if (history_eng.exists()) {
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new FileInputStream(history_eng));
                // The leading int (saveToDisk writes 0x100) is skipped without checking.
                dis.readInt();
                String username = dis.readUTF();
                if (!userName.equals(username)) {
                    dis.close();
                    return null;
                }
                for (int i = 0; i < output.counts.length; i++) {
                    // Each count is preceded by a separator int that is read and not checked.
                    dis.readInt();
                    output.counts[i] = dis.readLong();
                }
                dis.close();
            } catch (Exception e2) {
                e2.printStackTrace();
                FileUtils.closeQuietly(dis);
                return null;
            }
        }
        if (!history_engin.exists()) {
            return output;
        }
        ScaleHandle current = new ScaleHandle();

        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new FileInputStream(history_engin));
            // The key string saveToDisk writes first is read and ignored, so this file carries no
            // user name.
            dis.readUTF();
            for (int i = 0; i < current.counts.length; i++) {
                dis.readInt();
                current.counts[i] = dis.readLong();
                // Negative stored counts are clamped to 0.
                if (current.counts[i] < 0) {
                    current.counts[i] = 0;
                }
            }
            // Timestamps are read only when this tag follows the counts; otherwise both stay 0,
            // which leaves the ten-minute limits in add open.
            int tag = dis.readInt();
            if (tag == 0xff0a) {
                current.lastTime0 = dis.readLong();
                current.lastTime1 = dis.readLong();
            } else {
                current.lastTime1 = 0;
                current.lastTime0 = 0;
            }
            // total starts equal to the stored counts[8]; pending starts at 0.
            current.total = current.counts[8];
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.closeQuietly(dis);
            return output;
        }
        System.out.println("readold:" + current.counts[8]);
        return current;
    }

    /**
     * Reads the 0x100800 layout: for each count i, r = charToIndex(key.charAt(i)) padding ints are
     * skipped, a long is read and r added to it, then a tag; a tag other than 0xff0a zeroes that
     * count. E.g. with key "a3...", count 0 skips nothing and gets stored + 0, count 1 skips four
     * ints and gets stored + 4. A null stream or another version yields all zeros; a read error
     * keeps the fields read so far.
     */
    public static ScaleHandle readFromStream(String userName,
                                                 DataInputStream dis) {
        ScaleHandle output = new ScaleHandle();
        if (dis != null) {
            String key = SmartEncrypt.md5(userName);
            try {
                int version = dis.readInt();
                if (version == 0x100800) {
                    for (int i = 0; i < output.counts.length; i++) {
                        // skip a number of padding ints derived from the key
                        int r = charToIndex(key.charAt(i));
                        for (int j = 0; j < r; j++) {
                            dis.readInt();
                        }
                        output.counts[i] = dis.readLong() + r;

                        int mark = dis.readInt();
                        if (mark != 0xff0a)
                            output.counts[i] = 0;
                    }
                    output.total = dis.readLong();
                    int mark = dis.readInt();
                    if (mark == 0xff0a) {
                        output.lastTime0 = dis.readLong();
                        output.lastTime1 = dis.readLong();

                    }
                }
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return output;
    }

    /**
     * Inverse of toStrings: key[start..start+8] are the counts, then lastTime0, lastTime1 and
     * total; e.g. start 2 reads counts from key[2..10] and total from key[13]. An unparsable count
     * stays 0 with a printed trace, but a bad timestamp or total throws NumberFormatException.
     * total is raised to at least counts[8].
     */
    public static ScaleHandle fromStrings(String[] key, int start) {
        ScaleHandle output = new ScaleHandle();
        for (int i = start; i < start + output.counts.length; i++) {
            try {
                output.counts[i - start] = Long.parseLong(key[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        output.lastTime0 = Long.parseLong(key[start + output.counts.length]);
        output.lastTime1 = Long.parseLong(key[start + output.counts.length + 1]);
        output.total = Long
                .parseLong(key[start + output.counts.length + 2]);
        if (output.total < output.counts[8])
            output.total = output.counts[8];
        return output;
    }

    /**
     * Writes the backup (int 0x100, user name, nine tag-long pairs) and then the main file (a key
     * string, nine tag-long pairs, a tag and both timestamps); each file fails independently with
     * only a printed trace. Neither stores total or pending, so loadFromDisk rebuilds total from
     * counts[8].
     */
    public static void saveToDisk(ScaleHandle accountSettings,
                                  String username) {
        String key = SmartEncrypt.md5("smart");

        // mkdir creates one level only, so the base folder must already exist.
        File f1 = new File(AppConfig.getBaseDir() + "/history");
        if (!f1.exists())
            f1.mkdir();
        File f2 = new File(AppConfig.getBaseDir() + "/history/medal");
        if (!f2.exists())
            f2.mkdir();
        File backupFile = new File(AppConfig.getBaseDir() + "/history/medal/anony_bak");
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(new FileOutputStream(backupFile));
            dos.writeInt(0x100);
            dos.writeUTF(username);
            for (int i = 0; i < accountSettings.counts.length; i++) {
                dos.writeInt(0xff0a);
                dos.writeLong(accountSettings.counts[i]);
            }
            dos.close();
        } catch (Exception e1) {
            e1.printStackTrace();
            FileUtils.closeQuietly(dos);
        }

        File file = new File(AppConfig.getBaseDir() + "/history/medal/anony");
        try {
            dos = new DataOutputStream(new FileOutputStream(file));
            dos.writeUTF(key);
            for (int i = 0; i < accountSettings.counts.length; i++) {
                dos.writeInt(0xff0a);
                dos.writeLong(accountSettings.counts[i]);
            }
            dos.writeInt(0xff0a);
            dos.writeLong(accountSettings.lastTime0);
            dos.writeLong(accountSettings.lastTime1);
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.closeQuietly(dos);
        }
        System.out.println("writeold:" + accountSettings.counts[8]);
    }

    /**
     * Appends twelve strings, nine counts then lastTime0, lastTime1 and total, in the order
     * fromStrings reads them.
     */
    public static void toStrings(ArrayList<String> file, PlayerConfig account) {
        ScaleHandle settings = account.getSettings();

        for (int i = 0; i < settings.counts.length; i++) {
            file.add("" + settings.counts[i]);
        }
        file.add(settings.lastTime0 + "");
        file.add(settings.lastTime1 + "");
        file.add(settings.total + "");

    }

    /**
     * Copies only counts[8] from disk when the disk value is non-negative and differs in either
     * direction; total is left as is. Returns whether it copied.
     */
    public static boolean restoreIfNewer(PlayerConfig account) {
        ScaleHandle account_eng = loadFromDisk(account.getUserName());
        ScaleHandle account_engin = account.getSettings();
        if (account_eng != null && account_eng.getCount(8) >= 0
                && account_eng.getCount(8) != account_engin.getCount(8)) {
            account_engin.counts[8] = account_eng.getCount(8);
            return true;
        }
        return false;
    }

    /**
     * With a disk copy, counts[8] becomes disk counts[8] + pending, e.g. 100 + 15 = 115.
     * Without one, pending is added. Either way pending is cleared.
     */
    public static void commit(PlayerConfig account) {

        ScaleHandle account_eng = loadFromDisk(account.getUserName());
        ScaleHandle account_engin = account.getSettings();
        if (account_eng != null) {
            // Disk counts[8] is the base here, so the in-memory counts[8] does not enter the sum.
            account_engin.counts[8] = account_eng.counts[8]
                    + account_engin.pending;
            account_engin.pending = 0;
        } else {
            account_engin.counts[8] += account_engin.pending;
            account_engin.pending = 0;
        }
        saveToDisk(account_engin, account.getUserName());
    }

    public long getTotal() {
        return total;
    }

    /**
     * i must be 0..8 or the array access throws.
     */
    public long getCount(int i) {
        return counts[i];
    }

    public long getValue(int i) {
        return getCount(i);
    }

    public long getScore(int i) {
        return getCount(i);
    }

    public long getCoins(int i) {
        return getCount(i);
    }

    public long getScore() {
        return getTotal();
    }

    public long getTotalCoins() {
        return getTotal();
    }

    public long getHistoryScore() {
        return getTotal();
    }

    public long getHistoryCount() {
        return getTotal();
    }

    public long getAvailableCount(int i) {
        return getCount(i);
    }

    public void addValue(int position, int v) {
        add(position, v);
    }

    public void report(int position, int v) {
        add(position, v);
    }

    public long[] getRankData() {
        return toShiftedArray();
    }

    /**
     * E.g. add(0, 5) when lastTime0 is 12 minutes old adds 5 and stamps now; another add(0, 5)
     * three minutes later adds 0 and keeps the old stamp. Slot 8 goes to pending and total only
     * and reaches counts[8] at commit; slots 2..7 are added directly.
     */
    public void add(int position, int v) {
        switch (position) {
            case 0:
                if (lastTime0 == 0
                        || System.currentTimeMillis() - lastTime0 > 1000 * 60 * 10) {
                    lastTime0 = System.currentTimeMillis();
                } else {
                    v = 0;
                }
                break;
            case 1:
                if (lastTime1 == 0
                        || System.currentTimeMillis() - lastTime1 > 1000 * 60 * 10) {
                    lastTime1 = System.currentTimeMillis();
                } else {
                    v = 0;
                }
                break;
            case 8:
                pending += v;
                total += v;
                v = 0;
                break;
        }
        counts[position] += v;
    }

    /**
     * Index 0 holds total and indexes 1..8 hold counts[0..7]; counts[8] is left out.
     */
    public long[] toShiftedArray() {
        long[] results = new long[9];
        results[0] = total;
        for (int i = 1; i < results.length; i++) {
            results[i] = counts[i - 1];
        }
        return results;
    }
}
