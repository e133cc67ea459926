/*
 * Stores per-user records in a single SQLite table of name and content columns, where content is a
 * list of strings packed into one text value by serializeList and unpacked by parseList. Each data
 * method opens the database through getWritableDatabase, runs one statement, closes it again and
 * catches any exception, so a failure shows up only in the return value. The schema does not make
 * name unique, so insertAccount can add a second row for a name, while updateAccount and
 * deleteByName act on every row with that name.
 */
package gogo.gogomusic.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class AccountDbHelper extends SQLiteOpenHelper {

    public AccountDbHelper(Context context) {
        // Database file name and schema version 1; raising the version makes onUpgrade run on
        // existing installs.
        super(context, "smartscale_account.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
            // 创建表
        String sql = "create table account (name TEXT, content TEXT);";
        db.execSQL(sql);
        System.out.println("onCreate DataBase");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // 升级表
        String sql = "DROP TABLE IF EXISTS account";
        // Upgrading drops the table and every stored account, then rebuilds the empty schema
        // through onCreate.
        db.execSQL(sql);
        onCreate(db);
        System.out.println("onUpgrade DataBase");
    }

    /**
     * Packs the list as a header, the count, then for each item its length and a space followed by
     * the raw item with no separator, e.g. ["ab", "c"] becomes "v1.0 2 2 ab1 c". Null or empty
     * input gives an empty string, which parseList then reads as null.
     */
    public static String serializeList(ArrayList<String> vs) {
        if(vs==null || vs.size()<=0){
        return "";
}
        int count = vs.size();
        StringBuffer sb = new StringBuffer();
        String version = "v1.0 ";
        sb.append(version);
        sb.append(count + " ");
        for (int i = 0; i < count; i++) {
                String item_len = 0 + "";
                int len = vs.get(i).length();
                item_len = len + "";
                sb.append(item_len + " ");
                String temp = vs.get(i);
                sb.append(temp);
        }
    return sb.toString();
}

    /**
     * Reads each length up to the next space and then takes exactly that many characters, so items
     * may themselves contain spaces. Tracing "v1.0 2 2 ab1 c": the count is 2, the first length 2
     * yields "ab" and moves index onto its last character, so the next space search starts after
     * the item, finds length 1 and yields "c". Any other header, or any parse or bounds failure
     * (the empty string included), returns null.
     */
    public static String[] parseList(String str) {
        if (str == null) {
                return null;
        }
        try {
                int index = str.indexOf(" ", 0);
                String temp = str.substring(0, index);
                String[] vs;
                if (temp.equals("v1.0")) {
                        temp = str.substring(index + 1, index = str.indexOf(" ", index + 1));
                        int count = Integer.parseInt(temp);
                        vs = new String[count];
                        for (int i = 0; i < count; i++) {
                                temp = str.substring(index + 1, index = str.indexOf(" ", index + 1));
                                int len = Integer.parseInt(temp);
                                String item = str.substring(index + 1, index + 1 + len);
                                vs[i] = item;
                                index = index + len;
                        }
                } else {
                        System.out.println("version is not supported!");
                        return null;
                }
                return vs;
        } catch (Exception e) {
                e.printStackTrace();
        }
        return null;
}

    public long insertAccount(String name, ArrayList<String> vs) {
        long res = 0;
        try {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("content", AccountDbHelper.serializeList(vs));
                res = db.insert("account", null, values);
                db.close();
        } catch (Exception e) {
                e.printStackTrace();
        }
        return res;
    }

    public ArrayList<String> listNames() {
        ArrayList<String> vs = new ArrayList<String>();
        try {
                SQLiteDatabase db = this.getWritableDatabase();
                // The distinct flag means a name stored in several rows is listed once.
                Cursor query = db.query(true, "account", new String[] { "name" }, null, null, null, null, null, null);
                if(query != null) {
                        if (query.moveToFirst()) {
                        do {
                        vs.add(query.getString(0));
                        } while (query.moveToNext());
                        }
                        query.close();
                }
                db.close();
        } catch (Exception e) {
                e.printStackTrace();
        }
        return vs;
    }

    public boolean deleteByName(String name) {
        boolean res = false;
        try {
                SQLiteDatabase db = this.getWritableDatabase();
                int delete = db.delete("account", "name=?", new String[] { name });
                if(delete > 0){
                res = true;
        }
                db.close();
        } catch (Exception e) {
                e.printStackTrace();
        }
        return res;
    }

    public boolean updateAccount(String name, ArrayList<String> vs) {
        boolean res = false;
        try {
                SQLiteDatabase db = this.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("content", AccountDbHelper.serializeList(vs));
                // Updates only rows that already exist for the name and never inserts, so false
                // means no row matched or the call failed.
                int update = db.update("account", values, "name=?", new String[] { name });
                if(update > 0){
                res = true;
        }
                db.close();
        } catch (Exception e) {
                e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns null when no row matches, or when the content cannot be parsed. loadAccount relies on null to fall back to the
     * file.
     */
    public String[] queryContent(String name) {
        try {
                SQLiteDatabase db = this.getWritableDatabase();
                // With several rows for one name, whichever distinct content the cursor returns
                // first is the one parsed.
                Cursor query = db.query(true, "account", new String[] { "content" }, "name=?", new String[] { name },
               null, null, null, null);
                if (query != null) {
                    if (!query.moveToFirst()) {
                        query.close();
                        db.close();
                        return null;
                    }
                    String str = query.getString(0);
                    query.close();
                    db.close();
                    return parseList(str);
                }else{
                    db.close();
                    return null;
                }
        } catch (Exception e) {
        }
        return null;
    }
}
