package gogo.gogomusic.pitch;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
   public static void copyFile(File source, File target) {
      byte[] data = readBytes(source);
      if(data != null) {
         writeBytes(target, data);
      }
   }

   public static void writeText(File file, String text) {
      // Text uses the platform default charset, matching readText on the same platform.
      writeBytes(file, text.getBytes());
   }

   /**
    * Any existing file is deleted first. On failure the error is only printed, and the file may be
    * missing or partial.
    */
   public static void writeBytes(File file, byte[] data) {
      if(file.exists()) {
         file.delete();
      }

      try (FileOutputStream output = new FileOutputStream(file)) {
         output.write(data);
         output.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public static byte[] readBytes(File file) {
      // The buffer is sized from the current length, so files over 2 GB overflow the int cast.
      // Returns null when reading fails.
      byte[] data = new byte[(int)file.length()];

      try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
         input.readFully(data);
         input.close();
         return data;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Reads only what available() reports. A stream that reports 0 before its end is cut off there,
    * and an empty array is returned for such streams.
    */
   public static byte[] readAllBytes(InputStream stream) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataInputStream input = new DataInputStream(stream);

      try {
         while(input.available() > 0) {
            byte[] chunk = new byte[input.available()];
            input.readFully(chunk);
            output.write(chunk);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return output.toByteArray();
   }

   public static String readText(File file) {
      byte[] data = readBytes(file);
      return data == null ? null : new String(data);
   }

   public static String readStreamText(InputStream stream) {
      return new String(readAllBytes(stream));
   }
}
