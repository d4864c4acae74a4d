/*
 * Stand-in: a small replacement for the packaging library's V2SchemeDetector, which no registry here serves.
 * Written from its callers (app.channel.VasDollyChannel) and the documented APK signing block layout:
 * uint64 size, ID-value pairs, uint64 size, magic "APK Sig Block 42", right before the central directory.
 */
package v2scheme;

import com.leon.channel.common.V1SchemeUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class V2SchemeDetector {

    public static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    /** {block start, central directory offset, EOCD offset} of the APK signing block, null when there is none. */
    public static long[] findBlock(RandomAccessFile f) throws IOException {
        long eocd = V1SchemeUtil.findEocd(f);
        if (eocd < 0) return null;
        long cd = V1SchemeUtil.read(f, eocd + 16, 4).getInt() & 0xffffffffL;
        if (cd < 32 || cd > eocd) return null;
        ByteBuffer tail = V1SchemeUtil.read(f, cd - 24, 24);
        if (!Arrays.equals(Arrays.copyOfRange(tail.array(), 8, 24), MAGIC)) return null;
        long size = tail.getLong(0);
        long start = cd - size - 8;
        if (size < 24 || start < 0 || V1SchemeUtil.read(f, start, 8).getLong() != size) return null;
        return new long[]{start, cd, eocd};
    }

    public static boolean isV2Scheme(File apk) {
        try (RandomAccessFile f = new RandomAccessFile(apk, "r")) {
            return findBlock(f) != null;
        } catch (IOException e) {
            return false;
        }
    }
}
