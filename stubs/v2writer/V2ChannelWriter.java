/*
 * Stand-in: a small replacement for the packaging library's V2ChannelWriter, which no registry here serves.
 * Written from its callers (app.channel.VasDollyChannel): rebuilds the APK signing block with our ID-value
 * pair, moves the central directory and EOCD after it and fixes both size fields and the EOCD's CD offset.
 * Only the block, central directory and EOCD are held in memory, so lowMemory changes nothing.
 */
package v2writer;

import com.leon.channel.common.V1SchemeUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import v2reader.V2ChannelParser;
import v2scheme.V2SchemeDetector;

public class V2ChannelWriter {

    public static void clear(File apk, boolean lowMemory) throws IOException {
        rewrite(apk, null);
    }

    public static void write(File apk, String data, boolean lowMemory) throws IOException {
        rewrite(apk, data.getBytes(StandardCharsets.UTF_8));
    }

    /** Rewrites the signing block without our pair, plus a new one holding value when it is not null. */
    private static void rewrite(File apk, byte[] value) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) {
            long[] b = V2SchemeDetector.findBlock(f);
            if (b == null) throw new IOException("no APK signing block");
            ByteBuffer pairs = V1SchemeUtil.read(f, b[0] + 8, (int) (b[1] - b[0] - 32));
            ByteArrayOutputStream kept = new ByteArrayOutputStream();
            while (pairs.remaining() >= 12) {
                int at = pairs.position();
                int len = (int) pairs.getLong();
                if (pairs.getInt() != V2ChannelParser.CHANNEL_ID) kept.write(pairs.array(), at, 8 + len);
                pairs.position(at + 8 + len);
            }
            if (value != null) {
                kept.write(ByteBuffer.allocate(12 + value.length).order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(4 + value.length).putInt(V2ChannelParser.CHANNEL_ID).put(value).array());
            }
            int n = kept.size();
            ByteBuffer block = ByteBuffer.allocate(n + 32).order(ByteOrder.LITTLE_ENDIAN);
            block.putLong(n + 24).put(kept.toByteArray()).putLong(n + 24).put(V2SchemeDetector.MAGIC);
            ByteBuffer tail = V1SchemeUtil.read(f, b[1], (int) (f.length() - b[1]));
            tail.putInt((int) (b[2] - b[1]) + 16, (int) (b[0] + block.capacity()));
            f.seek(b[0]);
            f.write(block.array());
            f.write(tail.array());
            f.setLength(f.getFilePointer());
        }
    }
}
