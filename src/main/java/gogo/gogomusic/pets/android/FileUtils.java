/*
 * Whole-file helpers that write or read a File in one call, printing and swallowing I/O errors.
 */
package gogo.gogomusic.pets.android;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    public static void writeString(File f, String str){
        // Uses the platform default charset, the same one readString decodes with.
        writeBytes(f, str.getBytes());
    }

    public static void writeBytes(File f, byte[] bytes){
        // The old file is deleted before the new stream opens, so if writing fails its previous
        // content is already gone.
        if(f.exists()){
            f.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static byte[] readBytes(File f){
        // The buffer is sized from length() before opening; a missing file has length 0, but
        // opening it throws, so the method returns null.
        byte[] buffer = new byte[(int)f.length()];
        DataInputStream din = null;
        try {
            din = new DataInputStream(new FileInputStream(f));
            try {
                din.readFully(buffer);
            } finally {
                din.close();
            }
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String readString(File f){
        return new String(readBytes(f));
    }
}
