/*
 * Stand-in: a small replacement for the packaging library's V1SchemeUtil, which no registry here serves.
 * Written from its callers (app.channel.VasDollyChannel), not from that library. The channel text rides at
 * the end of the ZIP comment as UTF-8 bytes, a uint16 length and the 8-byte marker "VBCHANL1".
 */
package com.leon.channel.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class V1SchemeUtil {

    private static final byte[] MARKER = "VBCHANL1".getBytes(StandardCharsets.US_ASCII);

    /** n little-endian bytes of f at pos. */
    public static ByteBuffer read(RandomAccessFile f, long pos, int n) throws IOException {
        byte[] b = new byte[n];
        f.seek(pos);
        f.readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Offset of the end-of-central-directory record (signature 0x06054b50, its comment reaching the file end), -1 when none. */
    public static long findEocd(RandomAccessFile f) throws IOException {
        long len = f.length();
        if (len < 22) return -1;
        int n = (int) Math.min(len, 22 + 0xffff);
        ByteBuffer b = read(f, len - n, n);
        for (int i = n - 22; i >= 0; i--) {
            if (b.getInt(i) == 0x06054b50 && (b.getShort(i + 20) & 0xffff) == n - i - 22) return len - n + i;
        }
        return -1;
    }

    private static long eocd(RandomAccessFile f) throws IOException {
        long eocd = findEocd(f);
        if (eocd < 0) throw new IOException("no end of central directory");
        return eocd;
    }

    /** Length of our block at the end of the comment, 0 when absent. */
    private static int block(byte[] c) {
        int n = c.length, m = MARKER.length;
        if (n < m + 2 || !Arrays.equals(Arrays.copyOfRange(c, n - m, n), MARKER)) return 0;
        int k = (c[n - m - 2] & 0xff | (c[n - m - 1] & 0xff) << 8) + 2 + m;
        return k <= n ? k : 0;
    }

    /** The file has a v1 (ZIP) layout to write into. */
    public static boolean b(File apk) {
        try (RandomAccessFile f = new RandomAccessFile(apk, "r")) {
            return findEocd(f) >= 0;
        } catch (IOException e) {
            return false;
        }
    }

    /** The channel text in the ZIP comment, null when there is none. */
    public static String f(File apk) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(apk, "r")) {
            long eocd = eocd(f);
            byte[] c = read(f, eocd + 22, (int) (f.length() - eocd - 22)).array();
            int k = block(c);
            return k == 0 ? null : new String(c, c.length - k, k - 2 - MARKER.length, StandardCharsets.UTF_8);
        }
    }

    /** Removes the channel text from the ZIP comment. */
    public static void h(File apk) throws IOException {
        i(apk, null);
    }

    /** Writes the channel text into the ZIP comment, replacing an earlier one (null only removes). */
    public static void i(File apk, String data) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) {
            long eocd = eocd(f);
            byte[] c = read(f, eocd + 22, (int) (f.length() - eocd - 22)).array();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(c, 0, c.length - block(c));
            if (data != null) {
                byte[] d = data.getBytes(StandardCharsets.UTF_8);
                out.write(d);
                out.write(d.length);
                out.write(d.length >> 8);
                out.write(MARKER);
            }
            if (out.size() > 0xffff) throw new IOException("ZIP comment too long");
            f.seek(eocd + 20);
            f.write(out.size());
            f.write(out.size() >> 8);
            f.write(out.toByteArray());
            f.setLength(f.getFilePointer());
        }
    }
}
