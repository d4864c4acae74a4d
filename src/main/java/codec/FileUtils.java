/*
 * Small file helpers that report failure by return value instead of throwing: closing ignores
 * IOException, reading gives "" and writing gives false.
 */
package codec;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class FileUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The part after the last '/', so "META-INF/a.b" gives "a.b".
     */
    public static String getFileName(String path) {
        if (path == null) return null;
        // lastIndexOf gives -1 when there is no '/', so adding one returns the whole path.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A missing or unreadable file gives "".
     */
    public static String readFile(File file, String charset) {
        try {
            // An unknown charset name throws from Charset.forName and is caught below like a read
            // error.
            return new String(Files.readAllBytes(file.toPath()), Charset.forName(charset));
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean writeFile(String path, String text, boolean append) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path, append);
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Runs on success and failure alike; out is still null when opening failed, which
            // closeQuietly skips.
            closeQuietly(out);
        }
    }
}
