package app.core2;

import android.os.Environment;

import java.io.File;

public class StorageInfo {

    public static class StorageVolume {
        /**
         * The shared (external) storage root.
         */
        public static String getPath() {
            return Environment.getExternalStorageDirectory().getPath();
        }
    }

    public static String getDataPath() {
        return Environment.getDataDirectory().getPath();
    }

    /**
     * Bytes of the volume holding path; 0 when the path does not exist.
     */
    public static long getTotalSpace(String path) {
        return new File(path).getTotalSpace();
    }

    public static long getAvailableSpace(String path) {
        return new File(path).getUsableSpace();
    }
}
