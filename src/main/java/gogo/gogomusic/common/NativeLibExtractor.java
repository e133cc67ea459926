/*
 * Unpacks "lib/lib.zip", opened through an XmlReader, into the lib folder under AppConfig's base
 * directory, and separately appends a directory to the app class loader's native library search
 * list by reflecting on BaseDexClassLoader.pathList. Extraction walks the zip once, writing each
 * file entry whole from a memory buffer and skipping entries that resolve outside the target
 * folder or already exist at full length. Errors in either path are printed rather than thrown.
 */
package gogo.gogomusic.common;

import android.content.Context;

import dalvik.system.PathClassLoader;

import gogo.gogomusic.pitch.XmlReader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class NativeLibExtractor {
    /**
     * Reads the private pathList field declared on BaseDexClassLoader from the given loader.
     */
    private static Object getPathList(Object baseDexClassLoaderInstance) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        return getReflectedField(baseDexClassLoaderInstance, Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
    }

    /**
     * The field is looked up on clazz rather than the object's runtime class, which lets a
     * superclass's private field be read.
     */
    private static Object getReflectedField(Object targetObject, Class<?> clazz, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(targetObject);
    }

    /**
     * Does nothing when the resource cannot be opened; the lib folder is created on demand.
     */
    public static void extractLibZip(XmlReader conf) {
        //解压Lib包
        InputStream is = conf.openResource("lib/lib.zip");
        if (is != null) {
            File root = new File(AppConfig.getBaseDir());
            File libDir = new File(root, "lib");
            if (!libDir.exists()) {
                libDir.mkdirs();
            }
            extractZipStream(libDir, is);
        }
    }

    /**
     * Both the caller's stream and the zip stream are closed before returning, on success or
     * failure.
     */
    private static void extractZipStream(File base, InputStream is) {
        if (is == null) return;
        ZipInputStream zipin = new ZipInputStream(is);
        try {
            ZipEntry zipentry = null;

            while ((zipentry = zipin.getNextEntry()) != null) {
                if (!zipentry.isDirectory()) {
                    // Entry names may include subfolders; their parents are created before
                    // writing.
                    File f = new File(base, zipentry.getName());
                    // Entries whose path resolves outside base, e.g. "../x.so", are skipped; an
                    // IOException from isInsideDir ends the whole loop, not just this entry.
                    if (!isInsideDir(base, f))
                        continue;
                    // skip entries already extracted in full
                    if (zipentry.getSize() >= 0 && f.exists() && f.length() >= zipentry.getSize())
                        continue;
                    // Not closed here: closing it would close zipin and end the walk over later
                    // entries.
                    DataInputStream dis = new DataInputStream(zipin);
                    // When the entry header records a size, the buffer is sized from it and readFully
                    // takes exactly that many bytes; otherwise the entry is read to its end.
                    byte[] buf;
                    if (zipentry.getSize() >= 0) {
                        buf = new byte[(int) zipentry.getSize()];
                        dis.readFully(buf);
                    } else {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] chunk = new byte[8192];
                        int n;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // the loop copies just this entry.
                        while ((n = zipin.read(chunk)) != -1) {
                            bos.write(chunk, 0, n);
                        }
                        buf = bos.toByteArray();
                    }
                    if (!f.getParentFile().exists()) {
                        f.getParentFile().mkdirs();
                    }
                    writeFileBytes(f, buf);
                }
            }
            is.close();
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                zipin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The separator is appended so a sibling such as "/data/lib2/x.so" does not match base
     * "/data/lib"; canonical paths resolve ".." and links first.
     */
    private static boolean isInsideDir(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return f.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Replaces any existing file, and on a write failure deletes the partial file. fos is nulled
     * after a successful close so finally does not close it twice.
     */
    private static void writeFileBytes(File f, byte[] fileBytes) {
        if (f.exists()) {
            f.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            fos.write(fileBytes);
            fos.close();
            fos = null;
        } catch (IOException e) {
            e.printStackTrace();
            f.delete();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends a directory to the class loader's native library search path via reflection.
     */
    public static void addNativeLibraryPath(String pathlistToAdd, Context context) {
        // Without BaseDexClassLoader the path is left unchanged and only a message is printed.
        if (isDexClassLoaderAvailable()) {
            PathClassLoader classLoader = (PathClassLoader) context.getClassLoader();

            try {
                Object dexPathList = getPathList(classLoader);
                Field declaredDirectories = dexPathList.getClass().getDeclaredField("nativeLibraryDirectories");
                declaredDirectories.setAccessible(true);
                // The field may hold a List or a File[] depending on the platform version; either
                // is copied to an array, extended, and stored back in the same shape.
                Object originalDirectories = declaredDirectories.get(dexPathList);
                File[] originalLibraryPathElements = originalDirectories instanceof List
                        ? ((List<?>) originalDirectories).toArray(new File[0])
                        : (File[]) originalDirectories;
                for (File file : originalLibraryPathElements) {
                    System.out.println(file.getAbsolutePath());
                }
                File[] newlibraryPathElements = new File[originalLibraryPathElements.length + 1];
                System.arraycopy(originalLibraryPathElements, 0, newlibraryPathElements, 0, originalLibraryPathElements.length);
                // Added last, so the existing directories are searched first.
                newlibraryPathElements[originalLibraryPathElements.length] = new File(pathlistToAdd);
                if (originalDirectories instanceof List) {
                    // Wrapped in an ArrayList so the stored list is resizable rather than the
                    // fixed-size Arrays.asList view.
                    declaredDirectories.set(dexPathList, new ArrayList<File>(Arrays.asList(newlibraryPathElements)));
                } else {
                    declaredDirectories.set(dexPathList, newlibraryPathElements);
                }

                // Re-read only to print the updated list.
                Object dexPathList2 = getPathList(classLoader);
                System.out.println(dexPathList2);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("can't find dex class loader");
        }
    }

    private static boolean isDexClassLoaderAvailable() {
        try {
            Class.forName("dalvik.system.BaseDexClassLoader");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }
}
