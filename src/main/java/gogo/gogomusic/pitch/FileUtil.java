/*
 * Whole-file and whole-stream helpers built on byte arrays: the text methods convert with the
 * platform default charset on top of readBytes, writeBytes and readAllBytes, and copyFile chains
 * readBytes into writeBytes. No method throws; IO errors are printed, after which file reads give
 * null and stream reads give the bytes that arrived before the error.
 */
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
      // A failed read leaves the target untouched instead of writing an empty file.
      if(data != null) {
         writeBytes(target, data);
      }
   }

   public static void writeText(File file, String text) {
      writeBytes(file, text.getBytes());
   }

   /**
    * The data goes to a temporary file first, which then replaces any existing file. On failure the
    * error is only printed and the existing file is kept.
    */
   public static void writeBytes(File file, byte[] data) {
      File temp = new File(file.getPath() + ".tmp");
      try (FileOutputStream output = new FileOutputStream(temp)) {
         output.write(data);
         // Closing before the delete and rename makes sure every byte has reached the temporary
         // file; the later close from try-with-resources does nothing on a stream already closed.
         output.close();
         if(file.exists()) {
            file.delete();
         }
         temp.renameTo(file);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public static byte[] readBytes(File file) {
      // The array is sized from the length at this moment. A missing file fails on open, and a
      // file that shrank makes readFully throw EOFException; both end in null.
      byte[] data = new byte[(int)file.length()];

      try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
         input.readFully(data);
         return data;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Reads until the end of the stream.
    */
   public static byte[] readAllBytes(InputStream stream) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataInputStream input = new DataInputStream(stream);

      try {
         byte[] chunk = new byte[4096];
         int count;
         while((count = input.read(chunk)) != -1) {
            output.write(chunk, 0, count);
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
