/*
 * Static helpers decode Base64 text or bytes with Android's DEFAULT flags, differing only in
 * charset handling and in how failures surface: thrown, null, or an empty string.
 */
package codec;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Base64Codec {
    public static byte[] decodeBase64(String encryptedData) {
        try {
            // Malformed Base64 throws IllegalArgumentException, which is not caught here and
            // reaches the caller.
            return Base64.decode(encryptedData.getBytes("US-ASCII"), Base64.DEFAULT);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decodeString(String src, String codeType) {
        // Returned unchanged when codeType names an unknown charset or the input is not valid
        // Base64.
        String decodeResult = "";
        try {
            byte[] encryptedData = Base64.decode(src.getBytes("US-ASCII"), Base64. DEFAULT);
            decodeResult = new String(encryptedData, codeType);
        } catch (UnsupportedEncodingException | IllegalArgumentException e){
            e.printStackTrace();
        }

        return decodeResult;
    }
    public static byte[] decodeBase64Bytes(byte[] encryptedData) {
        return Base64.decode(encryptedData, Base64.DEFAULT);
    }

    public static byte[] decodeBase64Quiet(String src) {
        byte[] decoded = null;
        try {
            // Uses the platform default charset, unlike the US-ASCII conversion elsewhere.
            decoded = Base64.decode(src.getBytes(),
                    Base64.DEFAULT);
        } catch (Exception e) {
        }

        // Stays null when src is null or when Base64.decode throws anything.
        return decoded;
    }
}
