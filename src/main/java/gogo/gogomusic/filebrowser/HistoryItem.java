/*
 * Describes one history entry and keeps the user's favourite paths in a static array shared by all
 * instances. loadFavorites reads the per-user file into that array. updateFavoriteFlag loads it on
 * first use and sets favorite by exact path match, and saveFavorites writes the array back. The
 * file holds an int format tag 0x11, an int count and then that many UTF strings.
 */
package gogo.gogomusic.filebrowser;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import gogo.gogomusic.common.AppConfig;

/**
 * 收藏管理，包括数据构造、加载、查询及存储
 *
 */
public class HistoryItem {
    String title;
    String name;
    long timestamp;
    String path;
    boolean favorite;
    RecordInfo info;
    String type;
    long sizeKb;
    
    /**
     * Null until first loaded; an empty array means favourites were loaded and none exist.
     */
    static String[] favorites = null;
    
    public static void loadFavorites(Context context)
    {
        File file;
        String userName = AppConfig.getInstance(context).getUserId();
        // The user id is joined directly to "record_favorite" inside the history folder, with no
        // separator.
        file = new File(AppConfig.getRootDir() + "/history/" + userName + "record_favorite");
        
        // File.length() is also 0 for a missing file, so a missing file and an empty one both end
        // with no favourites.
        if (file.length() <= 0) {//如果文件为空，则直接删除文件。
        	file.delete();
        	favorites = new String[0];
        	return ;
        }

        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            int version = in.readInt();
            if (version == 0x11) {
                int i, count = in.readInt();
                favorites = new String[count];
                for (i = 0; i < count; i++) {
                    favorites[i] = in.readUTF();
                }
            } else {
                // An unknown format tag, or a read error below, leaves an empty array rather than
                // a partly filled one.
                favorites = new String[0];
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            favorites = new String[0];
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }
    
    public static void saveFavorites(Context context)
    {
        File file;
        
        // If nothing was loaded there is nothing to write, so an existing file is not overwritten.
        if (favorites == null) {
            return;
        }
        
        file = new File(AppConfig.getRootDir() + "/history/" + AppConfig.getInstance(context).getUserId() + "record_favorite");
        
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(file));
            out.writeInt(0x11);
            out.writeInt(favorites.length);
            for (int i = 0; i < favorites.length; i++) {
                out.writeUTF(favorites[i]);
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void updateFavoriteFlag(Context context)
    {
        if (favorites == null) {
            loadFavorites(context);
        }
        
        boolean found = false;
        int i, count = favorites.length;
        for (i = 0; i < count; i++) {
            // path must be non-null here. The loop stops at the first match.
            if (path.equals(favorites[i])) {
                favorite = true;
                found = true;
                break;
            }            
        }
        if (!found) {
            favorite = false;
        }
    }
}
