/*
 * Stand-in: a small replacement for the packaging library's V2ChannelParser, which no registry here serves.
 * Written from its callers (app.channel.VasDollyChannel): reads our own ID-value pair of the APK signing block.
 */
package v2reader;

import com.leon.channel.common.V1SchemeUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import v2scheme.V2SchemeDetector;

public class V2ChannelParser {

    /** ID of the channel pair in the APK signing block (our own choice). */
    public static final int CHANNEL_ID = 0x43484e4c;

    /** The channel text, null when the file has no signing block or no channel pair. */
    public static String readChannel(File apk) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(apk, "r")) {
            long[] b = V2SchemeDetector.findBlock(f);
            if (b == null) return null;
            ByteBuffer pairs = V1SchemeUtil.read(f, b[0] + 8, (int) (b[1] - b[0] - 32));
            while (pairs.remaining() >= 12) {
                byte[] value = new byte[(int) pairs.getLong() - 4];
                int id = pairs.getInt();
                pairs.get(value);
                if (id == CHANNEL_ID) return new String(value, StandardCharsets.UTF_8);
            }
            return null;
        }
    }
}
