/*
 * Looks up channel values for the running app and writes JSON channel values into a given APK.
 * Reads first try the JSON data that VasDollyChannel reads from the app's own APK. If that gives
 * nothing they fall back to values that ZipChannelReader takes from file names in the APK. Both
 * readers are static singletons in StoreHolder, so each one reads the APK once and later lookups
 * reuse what it cached.
 */
package app.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.io.File;

import codec.AppContext;

public class ChannelUtils {

    public static final String SUBCHANNEL_KEY="subchannel";

    // zip channel
    public static final String DYNAMIC_PACKAGE_KEY = "dynamic_package_key";

    public static final String SHARE_PAGE_FROM_KEY = "sharePageFrom";

    /**
     * Both stores are built on first use of StoreHolder, and each constructor calls getApkFile, so
     * AppContext must already hold a context by then; the zip store also scans the archive in its
     * constructor.
     */
    public static class StoreHolder {
        public static VasDollyChannel jsonStore = new VasDollyChannel();
        public static ZipChannelReader zipStore = new ZipChannelReader();
    }

    /**
     * The context argument is unused. A JSON value that is missing or empty ("") falls through to
     * the zip store, which returns defValue only if it has no entry for the key.
     */
    public static String getChannel(Context context, String key,String defValue) {
        // 1. 优先从 JSON 读取
        String value = StoreHolder.jsonStore.load().getValue(key, null);
        if (TextUtils.isEmpty(value)) {
            value = ChannelUtils.getDefaultStore().getValue(key,defValue);
        }

        return value;
    }

    public static String getChannelValue(String key,String defValue)
    {
        Context context = AppContext.getContext();

        return  ChannelUtils.getChannel(context,key,defValue);
    }

    public static ChannelReader<ChannelReader> getDefaultStore()
    {
        return StoreHolder.zipStore;
    }

    /**
     * Each call builds a fresh editor for the given APK and reads its current data, unlike the
     * cached jsonStore used for reads.
     */
    public static ChannelEditor openChannelStore(File apk)
    {
        return  new VasDollyChannel(apk).load();
    }

    public static void setSharePageFrom(File apk,String shareFrom)
    {
       putChannelValue(apk,SHARE_PAGE_FROM_KEY,shareFrom);
    }

    /**
     * Reads the cached JSON of the running APK, so a value written to that file through another
     * store is not seen until a new store is loaded; a missing key gives "".
     */
    public static String getSharePageFrom()
    {
        return StoreHolder.jsonStore.load().getValue(SHARE_PAGE_FROM_KEY,"");
    }

    /**
     * The existing JSON is read first and the whole object is rewritten, so keys already stored in
     * the APK are kept.
     */
    public static void putChannelValue(File apkFile,String key, String value)
    {
        ChannelEditor store = ChannelUtils.openChannelStore(apkFile);

        store.putValue(key, value).commit();
    }

    /**
     * Returns null when the application info is missing, and also when a Throwable is caught
     * before the File is made.
     */
    public static File getApkFile()
    {
        File apkFile = null;

        try
        {
            ApplicationInfo applicationInfo = AppContext.getContext().getApplicationInfo();

            if(applicationInfo==null)
            {
                return  null;
            }

            String srcApkPath = applicationInfo.sourceDir;

            apkFile = new File(srcApkPath);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        return apkFile;
    }

}
