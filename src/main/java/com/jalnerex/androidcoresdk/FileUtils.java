/*
 * Copies and deletes directory trees on the local file system. copyDirectory and copyEntry call
 * each other to walk subfolders, and copyFile streams each regular file. deleteDirectory removes
 * everything below a folder but leaves the folder itself.
 */
package com.jalnerex.androidcoresdk;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
        if (!targetLocation.exists()) {
            // mkdir creates only the last path level, and its result is ignored; if the parent is
            // missing, the copies that follow throw.
            targetLocation.mkdir();
        }

        // File.list() returns null when sourceLocation is not a readable directory, so this loop
        // then throws NullPointerException.
        for (String filename : sourceLocation.list()) {
            Log.d("download", "going to copy:" + filename);
            File source = new File(sourceLocation, filename);
            File target = new File(targetLocation, filename);
            copyEntry(source, target);
        }
    }

    public static void copyEntry(File source, File target) throws IOException {
        if (source.isDirectory())
            copyDirectory(source, target);
        else
            copyFile(source, target);
    }

    public static void copyFile(File sourceLocation , File targetLocation)
            throws IOException {
        try (InputStream in = new FileInputStream(sourceLocation);
             OutputStream out = new FileOutputStream(targetLocation)) {
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream; try-with-resources closes both streams even when a
            // write fails.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            // Copy errors are printed and passed on, so a directory copy stops at the first one.
            e.printStackTrace();
            throw e;
        }
    }

    public static void deleteDirectory(File path) {

        Log.d("download", "delete tmp directory triggered");

        for (String filename : path.list()) {

            File cFile = new File(path, filename);

            // Children are emptied first because File.delete() removes only empty directories;
            // each delete result is ignored.
            if (cFile.isDirectory())
                deleteDirectory(cFile);

            Log.d("download", "going to delete:" + filename);

            cFile.delete();

        }
    }
}
