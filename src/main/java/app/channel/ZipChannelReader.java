/*
 * Builds a key-to-channel map from the names of META-INF entries in an APK that end in .vbuddy or
 * .xlvbuddy. Only entry names are read, never entry contents. The constructor scans the archive
 * once through load, and parseEntryName turns each matching name into a key and a channel.
 * getValue answers lookups from the resulting map. When two entries give the same key, the one
 * that comes later in the zip's entry order replaces the earlier one.
 */
package app.channel;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import codec.FileUtils;

public class ZipChannelReader implements ChannelReader<ChannelReader> {

    public static final String V_BUDDY_SUFFIX=".vbuddy";

    public static final String XL_VBUDDY_SUFFIX=".xlvbuddy";

    /**
     * One parsed entry name; key is the map key in channelMap, and channel is the value returned
     * by getValue.
     */
    public static class ChannelEntry
    {
        public String channel;

        public String key;

        public ChannelEntry(String key,String channel) {

            this.channel = channel;
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public String getChannel() {
            return channel;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }
    }

    /**
     * Set before scanning, so an empty or failed scan is not retried by later load calls.
     */
    public boolean initialized = false;

    public  File apkFile;

    public Map<String, ChannelEntry> channelMap = new HashMap<>();

    public ZipChannelReader() {
        this(ChannelUtils.getApkFile());
    }

    public ZipChannelReader(File apk) {

        apkFile = apk;

        load();
    }

    /**
     * Parsed entries never have an empty channel, so the default is returned only when no entry
     * has this key.
     */
    @Override
    public String getValue(String key, String defaultValue) {
       ChannelEntry entry = channelMap.get(key);

       if(entry==null)
       {
           return  defaultValue;
       }

       return  entry.getChannel();
    }

    @Override
    public ChannelReader load() {
        if(initialized)
        {
            return this;
        }

        initialized=true;

        List<ChannelEntry> channelEntries = scanApkEntries(apkFile);

        if(channelEntries!=null)
        {
            for(ChannelEntry entry:channelEntries)
            {
                if(entry==null)
                {
                    continue;
                }

                channelMap.put(entry.getKey(), entry);
            }
        }

        return this;
    }

    /**
     * An IOException returns whatever was collected so far, which is an empty list if the file
     * couldn't be opened; the zip is closed in every case.
     */
    public static List<ChannelEntry> scanApkEntries(File apk) {

        List<ChannelEntry> channels = new ArrayList<>();

        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(apk);

            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {

                ZipEntry entry = entries.nextElement();
                String fileName = entry.getName();

                if (TextUtils.isEmpty(fileName)) {
                    continue;
                }

                // The full path must start with META-INF/, so for example "assets/a.b.vbuddy" is
                // skipped even though its suffix matches.
                if (!fileName.startsWith("META-INF/") || !(fileName.endsWith(V_BUDDY_SUFFIX) || fileName.endsWith(XL_VBUDDY_SUFFIX))) {
                    continue;
                }

                ChannelEntry channelEntry = parseEntryName(fileName);
                if (channelEntry == null) {
                    continue;
                }

                channels.add(channelEntry);
            }
        } catch (IOException e) {
            return channels;
        } finally {
            FileUtils.closeQuietly(zipFile);
        }
        return channels;
    }

    /**
     * 解析ZIP条目名称，提取渠道配置信息
     * 支持格式：
     * 1. "渠道值.vbuddy"（渠道值不含点）- 动态包名文件
     * 2. "渠道值.键名.后缀" - 标准渠道文件
     *
     * @param zipEntryName ZIP条目名称（可能包含路径）
     * @return 解析后的ChannelEntry，解析失败返回null
     */
    public static ChannelEntry parseEntryName(@NonNull String zipEntryName) {

        // Parsing works on what FileUtils.getFileName returns for the entry name, and an empty
        // result rejects the entry.
        String fileNameWithSuffix = FileUtils.getFileName(zipEntryName);

        if(TextUtils.isEmpty(fileNameWithSuffix))
        {
            return null;
        }

        // This branch is taken only when the first dot is the one that starts ".vbuddy".
        // "abc.vbuddy" (length 10, suffix 7, first dot at 3) gives channel "abc" under
        // DYNAMIC_PACKAGE_KEY. ".vbuddy" gives an empty channel and null. "a.b.vbuddy" has its
        // first dot at 1, not 3, so it goes to the general path.
        if(fileNameWithSuffix.endsWith(V_BUDDY_SUFFIX) && fileNameWithSuffix.indexOf('.') == fileNameWithSuffix.length() - V_BUDDY_SUFFIX.length())
        {
            String channel = fileNameWithSuffix.substring(0,fileNameWithSuffix.length() - V_BUDDY_SUFFIX.length());

            if(TextUtils.isEmpty(channel))
            {
                return null;
            }

            return  new ChannelEntry(ChannelUtils.DYNAMIC_PACKAGE_KEY,channel);
        }

        // The general path drops the text after the last dot and then splits the rest at its last
        // dot into channel and key. "ch1.uid.xlvbuddy" gives channel "ch1" and key "uid".
        // "a.b.c.vbuddy" gives channel "a.b" and key "c". "x.xlvbuddy" leaves "x", which has no
        // dot, so it gives null.
        String filesSplit[] = splitAtLastDot(fileNameWithSuffix);

        if(filesSplit==null || filesSplit.length==0)
        {
            return null;
        }

        String fileNamePrefix = filesSplit[0];

        String channelParts[] = splitAtLastDot(fileNamePrefix);

        if(channelParts==null)
        {
            return null;
        }

        String channel = channelParts[0];
        String provider= channelParts[1];

        // Names with an empty part are rejected, for example "ch..vbuddy" (empty key) or
        // ".uid.vbuddy" (empty channel).
        if(TextUtils.isEmpty(channel) ||  TextUtils.isEmpty(provider))
        {
            return null;
        }

        return  new ChannelEntry(provider,channel);
    }

    /**
     * The dot itself is dropped and either part may be empty, for example "a." gives {"a", ""}.
     */
    public static String[] splitAtLastDot(String str) {
        // 1. 找到最后一个点的位置
        int lastDotIndex = str.lastIndexOf('.');

        // 2. 如果点不存在（位置小于0），返回null
        if (lastDotIndex < 0) {
            return null;
        }

        // 3. 提取前半部分（从开头到点之前）
        String firstPart = str.substring(0, lastDotIndex);

        // 4. 提取后半部分（点之后到末尾）
        String secondPart = str.substring(lastDotIndex + 1);

        // 5. 返回包含两部分的数组
        return new String[]{firstPart, secondPart};
    }
}
