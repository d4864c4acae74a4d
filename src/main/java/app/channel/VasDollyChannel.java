/*
 * Keeps a JSON object of channel key/value pairs inside an APK and can read and write it. It uses
 * the V2 path when V2SchemeDetector accepts the file and otherwise tries the V1SchemeUtil path.
 * load parses the stored string once into json and falls back to an empty object. getValue and
 * putValue then work on that in-memory object, and commit serializes it and writes it back to the
 * file. putValue has no effect before load, because json is still null and the put is skipped.
 */
package app.channel;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.leon.channel.common.V1SchemeUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import v2scheme.V2SchemeDetector;
import v2reader.V2ChannelParser;
import v2writer.V2ChannelWriter;

public class VasDollyChannel extends ChannelEditor {

    public static final String TAG = "ImplVasDolly";
    public JSONObject json;
    public File apkFile;

    /**
     * Binds to the running app's APK path, which may be null; then reads give no data and writes
     * do nothing.
     */
    public VasDollyChannel() {
        this.apkFile = ChannelUtils.getApkFile();
    }

    public VasDollyChannel(File apk) {
        this.apkFile = apk;
    }

    /**
     * 读取渠道内容/data，返回原始字符串（JSON/自定义格式）
     */
    public static String readChannelData(File apk) {
        // A null APK gives null, as does one that neither scheme check accepts; the V2 check runs
        // first, so an APK passing both is read through V2.
        if (apk == null) {
            return null;
        }
        Log.d(TAG, "begin to read channel data");

        if (V2SchemeDetector.isV2Scheme(apk)) {
            Log.d(TAG, "begin to read v2 channel data");
            return readV2Channel(apk);
        } else if (V1SchemeUtil.b(apk)) {
            Log.d(TAG, "begin to write v1 channel data");
            return readV1Channel(apk);
        }

        return null;
    }

    /**
     * 写入/更新渠道内容/data
     */
    public static void writeChannelData(File apk, String channelData) {
        // Nothing is written when the APK is null or neither check accepts it.
        if (apk == null) {
            return;
        }
        Log.d(TAG, "begin to write channel data");

        if (V2SchemeDetector.isV2Scheme(apk)) {
            Log.d(TAG, "begin to write v2 channel data");
            writeV2Channel(apk, channelData);
        } else if (V1SchemeUtil.b(apk)) {
            Log.d(TAG, "begin to write v1 channel data");
            writeV1Channel(apk, channelData);
        }
    }

    /**
     * V1SchemeUtil.h always runs first, and V1SchemeUtil.i runs only for non-empty data; failures
     * are printed, not thrown, so the second call runs even if the first one failed.
     */
    public static void writeV1Channel(@NonNull File apk, String channelData) {
        try {
            V1SchemeUtil.h(apk);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(channelData)) {
            return;
        }

        try {
            V1SchemeUtil.i(apk, channelData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Existing V2 channel data is cleared before writing, so committing an empty string leaves the
     * APK with none; failures are printed, not thrown.
     */
    public static void writeV2Channel(@NonNull File apk, String channelData) {
        try {
            V2ChannelWriter.clear(apk, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(channelData)) {
            return;
        }

        try {
            V2ChannelWriter.write(apk, channelData, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception gives null, the same result as no data, so callers can't tell a read error
     * from an empty channel.
     */
    public static String readV1Channel(File apk) {
        String content = null;
        try {
            content = V1SchemeUtil.f(apk);
        } catch (Exception e) {
            // ignore
        }
        return content;
    }

    public static String readV2Channel(File apk) {
        String content = null;
        try {
            content = V2ChannelParser.readChannel(apk);
        } catch (Exception e) {
        }
        return content;
    }

    /**
     * Before load the default is returned; optString also returns the default when the key is
     * absent.
     */
    @Override
    public  String getValue(String key, String defaultValue) {

        if (this.json == null) {
            return defaultValue;
        }

        return this.json.optString(key, defaultValue);
    }

    /**
     * A null json commits "", which through the write paths clears the stored data and writes
     * nothing new.
     */
    @Override
    public ChannelEditor commit() {

        String data = "";
        if (this.json != null) {
            data = this.json.toString();
        }

        writeChannelData(apkFile,data);

        return this;
    }

    /**
     * Under org.json, a null value removes the key instead of storing it.
     */
    @Override
    public ChannelEditor putValue(String key, String value) {

        if (this.json != null) {

            try {
                this.json.put(key, value);
            } catch (JSONException e) {
                // Silently catch here
            }
        }

        return  this;
    }

    /**
     * Only the first call reads the file, and later calls return the cached object even if the APK
     * has changed. Empty or unparseable data leaves an empty object, so a later commit replaces
     * whatever was stored.
     */
    @Override
    public VasDollyChannel load() {
        if (this.json != null) {
            return  this;
        }

        String store = readChannelData(apkFile);

        if (!TextUtils.isEmpty(store)) {

            try {
                this.json = new JSONObject(store);
            } catch (JSONException e) {
                // Silently catch here
            }
        }

        if (this.json == null) {
            this.json = new JSONObject();
        }

        return this;
    }
}
