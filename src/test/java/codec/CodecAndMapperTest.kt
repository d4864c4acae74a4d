/*
 * Checks Base64Codec's decoding calls and the generated DataBinderMapperImpl under Robolectric,
 * which supplies the Android classes both use. The decoding test expects bad input to come back as
 * an empty string or null rather than as an exception. The mapper test expects unknown layouts,
 * ids and views to get zero, the "_all" name or null.
 */
package codec

import android.view.View
import com.pu.teenpatti.cup.android.DataBinderMapperImpl
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Base64Codec's public calls and the data-binding mapper. */
@RunWith(RobolectricTestRunner::class)
class CodecAndMapperTest {

    @Test
    fun base64Decoding() {
        assertArrayEquals("card".toByteArray(), Base64Codec.decodeBase64("Y2FyZA=="))
        assertArrayEquals("card".toByteArray(), Base64Codec.decodeBase64Bytes("Y2FyZA==".toByteArray()))
        assertEquals("पत्ता", Base64Codec.decodeString("4KSq4KSk4KWN4KSk4KS+", "UTF-8"))
        // An unknown charset name yields an empty string, not an exception.
        assertEquals("", Base64Codec.decodeString("Y2FyZA==", "no-such-charset"))
        assertEquals("", Base64Codec.decodeString("@@@", "UTF-8"))
        assertArrayEquals("card".toByteArray(), Base64Codec.decodeBase64Quiet("Y2FyZA=="))
        // The quiet variant returns null for null input instead of throwing.
        assertNull(Base64Codec.decodeBase64Quiet(null))
    }

    @Test
    fun dataBinderMapperAnswersAsWritten() {
        val mapper = DataBinderMapperImpl()
        assertEquals(0, mapper.getLayoutId("layout/none_0"))
        assertEquals(0, mapper.getLayoutId(null))
        assertEquals("_all", mapper.convertBrIdToString(0))
        assertNull(mapper.getDataBinder(null, View(RuntimeEnvironment.getApplication()), 1))
        val deps = mapper.collectDependencies()
        assertEquals(1, deps.size)
        assertTrue(deps[0] is androidx.databinding.library.baseAdapters.DataBinderMapperImpl)
    }
}
