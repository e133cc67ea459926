/*
 * Keeps a per-user list of record paths in the comments_tip file of the user's record folder,
 * together with a timestamp. The constructor creates that folder if needed and loads the list.
 * addRecords stamps record files with details from table rows and appends their paths;
 * removeRecord drops a path and marks its record finished. Each entry is a path whose record file
 * is that path plus "i", and every change rewrites the whole list file.
 */
package gogo.gogomusic.filebrowser;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import gogo.gogomusic.common.AppConfig;

public class PlayHistory {
  private ArrayList<String> entries = null;
  /**
   * Set to the time of the last addRecords call, or to the value read back from the file.
   */
  private long lastUpdated;
  
  public ArrayList<String> getEntries()
  {
      return entries;
  }
  
  public void addRecords(ArrayList<String[]> recordList, Context context)
  {
      RecordInfo record = null;
        for (int i = 0; i < recordList.size(); i++) {
            String []entry = recordList.get(i);
            // Row layout used here: 1 is the album, 2 the track index as an integer string, 3 the
            // genre, 4 the artist and 5 the path.
            String path = entry[5] + "i";
            
            File file = new File(path);
            // Rows whose record file does not exist or cannot be read are skipped silently and are
            // not added to the list.
            if (file.exists()) {
                record = RecordInfo.load(path, null);
                if (!record.isComplete()) {
                    continue;
                }
                // The note is set to an empty string. The save passes no engine, so the file is
                // rewritten with the same score and no segment state after it.
                record.setDetails(entry[1], Integer.parseInt(entry[2]), entry[4], entry[3], "");
                
                RecordInfo.save(record, recordList.get(i)[5] + "i", null, record.score);
                // Paths are appended without a duplicate check, so adding the same row twice lists
                // it twice.
                entries.add(entry[5]);
            }
            
        }
        
        lastUpdated = System.currentTimeMillis();
        
        // The list file is rewritten whenever rows were given, even if none of them were added.
        if (recordList != null && recordList.size() > 0) {
            saveComments(context);
        }
  }

  public void removeRecord(String path, RecordInfo record, Context context)
  {
      if (path != null) {
          // Removes every copy of path and drops any null or empty entries met on the way. The i--
          // keeps the index on the element that shifted into the removed slot.
          for (int i = 0; i < entries.size(); i++) {
              boolean flag = false;
              if (entries.get(i) != null && entries.get(i).length() > 0) {
                  if (!path.equals(entries.get(i))) {
                      continue;
                  }
                  flag = true;
                  
                  entries.remove(i);
                  saveComments(context);
                  
                  // record must be non-null whenever path is in the list. It is marked finished
                  // and saved with its own score.
                  record.setFinished(flag);
                  RecordInfo.save(record, path + "i", null, record.score);
                  
                  i--;
              } else {
                  entries.remove(i);
                  
                  i--;
              }
             
          }
      }
  }
  
  private String getRecordDirPath(Context context)
  {
      return AppConfig.getRootDir() + "/history/" + AppConfig.getInstance(context).getUserId() + "record";
  }
  
  private String getCommentsPath(Context context)
  {
      return getRecordDirPath(context) + "/comments_tip";
  }
  
  private ArrayList<String> loadComments(Context context)
  {
      ArrayList<String> comments = new ArrayList<String>();
      DataInputStream in = null;
      try {
          in = new DataInputStream(new FileInputStream(new File(getCommentsPath(context))));
          int version = in.readInt();
          if (version == 0x100100) {
              int count = in.readInt();
              for (int i = 0; i < count; i++) {                  
                  comments.add(in.readUTF());
              }
              lastUpdated = in.readLong();
          }
      } catch (Exception e) {
          e.printStackTrace();
      } finally {
          if (in != null) {
              try {
                  in.close();
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
      }
      return comments;
  }
  
  private void saveComments(Context context)
  {
      File file = new File(getCommentsPath(context));
      try {
          DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
          out.writeInt(0x100100);
          if (entries != null && entries.size() > 0) {
              out.writeInt(this.entries.size());
              for (int i = 0; i < this.entries.size(); i++) {
                  out.writeUTF(this.entries.get(i)); 
              }
          } else {
              out.writeInt(0);
          }
          out.writeLong(lastUpdated);
          
          out.close();
      } catch (Exception e) {
          e.printStackTrace();
      }
  }

  public int getCount()
  {
      if (entries == null) {
          return 0;
      } else {
          return entries.size();
      }
  }
  
  public PlayHistory(Context context)
  {
      File recordsDir = new File(getRecordDirPath(context));
      if (!recordsDir.exists()) {
          // mkdir creates only the last folder, so the history folder must already exist.
          recordsDir.mkdir();
      }

      File commentsTip = new File(getCommentsPath(context));
      if (commentsTip.exists()) {
          entries = loadComments(context);
      } else {
          entries = new ArrayList<String>();
      }
}

}
