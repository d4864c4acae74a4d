/*
 * Tests reading and writing channel values in an APK under Robolectric, using temporary zip files.
 * zip() builds a plain archive of NAMES, and signed() turns it into one with a signing block, so
 * each test can try both layouts. read() goes through VasDollyChannel directly, while install()
 * points the running app's sourceDir at a file so ChannelUtils reads it. Stored values must win
 * over values in entry names, which in turn win over the caller's default. Every write must leave
 * the archive readable with the same entries.
 */
package app.channel;

import static org.junit.Assert.*;

import com.leon.channel.common.V1SchemeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import codec.AppContext;
import v2reader.V2ChannelParser;
import v2scheme.V2SchemeDetector;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChannelTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only the first three names carry values. A .vbuddy name with one part gives the dynamic
     * package, and two parts give channel and key. The directory, the .txt name, the entry outside
     * META-INF and classes.dex give none, so the reader ends with 3.
     */
    static final String[] NAMES = {"META-INF/c1.k1.vbuddy", "META-INF/c2.k2.xlvbuddy", "META-INF/dyn.vbuddy",
            "META-INF/sub/", "META-INF/c3.k3.txt", "assets/c4.k4.vbuddy", "classes.dex"};

    /** A plain zip of NAMES, each entry holding its own name. */
    File zip() throws IOException {
        File f = tmp.newFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // Each entry holds its own name as content, which assertEntries compares after every
            // write.
            for (String n : NAMES) { z.putNextEntry(new ZipEntry(n)); z.write(n.getBytes()); }
        }
        return f;
    }

    /** The zip with an APK signing block (one foreign pair) inserted before its central directory. */
    File signed() throws IOException {
        File f = zip();
        byte[] a = Files.readAllBytes(f.toPath());
        ByteBuffer in = ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN);
        // With no zip comment, the end-of-central-directory record is the last 22 bytes and the
        // central directory offset sits 16 bytes into it, so it is read at length - 6.
        int cd = in.getInt(a.length - 6);
        // The block goes in before the central directory, so that offset moves by the block's 48
        // bytes.
        in.putInt(a.length - 6, cd + 48);
        // Laid out per the APK signing block format: size 40 (the 48 bytes minus this first 8-byte
        // field), one pair of length 8 holding a 4-byte id and a 4-byte value, the same size
        // again, then the 16-byte magic.
        ByteBuffer b = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(40).putLong(8).putInt(0x7109871a).putInt(7).putLong(40).put("APK Sig Block 42".getBytes());
        // Writes the bytes before the central directory, then the block, then the central
        // directory and end record with the patched offset.
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(a, 0, cd); o.write(b.array()); o.write(a, cd, a.length - cd); }
        return f;
    }

    /** Still a valid zip with the same entries. */
    static void assertEntries(File f) throws IOException {
        try (ZipFile z = new ZipFile(f)) {
            assertEquals(NAMES.length, z.size());
            for (String n : NAMES) assertEquals(n, new String(z.getInputStream(z.getEntry(n)).readAllBytes()));
        }
    }

    static String read(File f, String key) {
        // Reads through VasDollyChannel alone, so entry names play no part: a plain zip gives
        // "def" for k1 even though it has c1.k1.vbuddy.
        return new VasDollyChannel(f).load().getValue(key, "def");
    }

    /** The app's own APK is f. */
    static void install(File f) {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = f.getPath();
        // Fresh stores, created after sourceDir points at f.
        ChannelUtils.StoreHolder.jsonStore = new VasDollyChannel();
        ChannelUtils.StoreHolder.zipStore = new ZipChannelReader();
    }

    @Test public void channelValueTakesJsonThenNamesThenDefault() throws IOException {
        File apk = signed();
        // The stored "json" for k1 must beat c1 from the entry name; k2 exists only as a name, and
        // "none" falls to the default.
        ChannelUtils.putChannelValue(apk, "k1", "json");
        install(apk);
        assertEquals(apk, ChannelUtils.getApkFile());
        assertEquals("json", ChannelUtils.getChannelValue("k1", "def"));
        assertEquals("c2", ChannelUtils.getChannelValue("k2", "def"));
        assertEquals("def", ChannelUtils.getChannelValue("none", "def"));
    }

    @Test public void putCommitV1InZipComment() throws IOException {
        File apk = zip();
        ChannelUtils.setSharePageFrom(apk, "p1");
        ChannelUtils.putChannelValue(apk, "k", "v");
        // Writing to a plain zip must not add a signing block.
        assertFalse(V2SchemeDetector.isV2Scheme(apk));
        // Both values survive, so the second put keeps the first.
        assertEquals("p1", read(apk, ChannelUtils.SHARE_PAGE_FROM_KEY));
        assertEquals("v", read(apk, "k"));
        assertEntries(apk);
    }

    @Test public void putCommitV2InSigningBlock() throws IOException {
        File apk = signed();
        ChannelUtils.setSharePageFrom(apk, "p1");
        assertTrue(V2SchemeDetector.isV2Scheme(apk));
        assertNull(V1SchemeUtil.f(apk));
        assertEquals("p1", read(apk, ChannelUtils.SHARE_PAGE_FROM_KEY));
        assertEntries(apk);
        // After install, ChannelUtils reads the same value from the app's own APK.
        install(apk);
        assertEquals("p1", ChannelUtils.getSharePageFrom());
    }

    @Test public void zipReaderNames() throws IOException {
        ZipChannelReader r = new ZipChannelReader(zip());
        assertEquals("c1", r.getValue("k1", null));
        assertEquals("c2", r.getValue("k2", null));
        assertEquals("dyn", r.getValue(ChannelUtils.DYNAMIC_PACKAGE_KEY, null));
        assertNull(r.getValue("k3", null));
        assertNull(r.getValue("k4", null));
        assertEquals(3, r.channelMap.size());
    }

    @Test public void noBlockGivesDefault() throws IOException {
        for (File apk : new File[]{zip(), signed(), tmp.newFolder()}) {
            // A plain zip, a signing block with only the foreign pair, and a directory all hold no
            // channel data, so each read ends at the default.
            assertNull(VasDollyChannel.readChannelData(apk));
            assertEquals("def", read(apk, "k1"));
        }
        // The foreign pair alone is not channel data.
        assertNull(V2ChannelParser.readChannel(signed()));
    }

    @Test public void emptyValueFallsBackAndEmptyDataClears() throws IOException {
        File apk = signed();
        // An empty stored value is not used: the lookup falls back to c1 from the entry name.
        ChannelUtils.putChannelValue(apk, "k1", "");
        install(apk);
        assertEquals("c1", ChannelUtils.getChannelValue("k1", "def"));
        for (File f : new File[]{apk, zip()}) {
            VasDollyChannel.writeChannelData(f, "{\"a\":\"b\"}");
            // Writing empty data after real data clears it in both layouts without breaking the
            // archive.
            VasDollyChannel.writeChannelData(f, "");
            assertNull(VasDollyChannel.readChannelData(f));
            assertEntries(f);
        }
    }

    @Test public void secondWriteReplacesFirst() throws IOException {
        for (File apk : new File[]{zip(), signed()}) {
            ChannelUtils.setSharePageFrom(apk, "p1");
            // p1 and p2 have the same length, so an unchanged file length shows the second write
            // replaced the first rather than adding a copy.
            long n = apk.length();
            ChannelUtils.setSharePageFrom(apk, "p2");
            assertEquals(n, apk.length());
            assertEquals("p2", read(apk, ChannelUtils.SHARE_PAGE_FROM_KEY));
            assertEntries(apk);
        }
    }

    @Test public void parseEntryNameSplits() {
        // The key is the last dotted part before the suffix and everything before it is the
        // channel, so "a.b.key" splits at its last dot.
        ZipChannelReader.ChannelEntry e = ZipChannelReader.parseEntryName("META-INF/a.b.key.xlvbuddy");
        assertEquals("key", e.getKey());
        assertEquals("a.b", e.getChannel());
        e = ZipChannelReader.parseEntryName("META-INF/ch.vbuddy");
        assertEquals(ChannelUtils.DYNAMIC_PACKAGE_KEY, e.getKey());
        assertEquals("ch", e.getChannel());
        // Null for an empty channel, an .xlvbuddy name with no key, an empty channel before a key,
        // a name with no known suffix, and a name with no dot.
        for (String n : new String[]{"META-INF/.vbuddy", "META-INF/a.xlvbuddy", "META-INF/.k.vbuddy", "META-INF/c.", "nodot"}) {
            assertNull(n, ZipChannelReader.parseEntryName(n));
        }
    }
}
