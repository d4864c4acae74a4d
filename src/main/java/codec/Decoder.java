package codec;

/**
 * The first commit calls this with emptied arguments where it hides its own strings. No decoder is
 * written here: the first argument is returned as given.
 */
public class Decoder {

    public static String decode(String data, String key) {
        return data;
    }
}
