package app.channel;

/**
 * A source of channel values (key -> value) packed into the APK.
 */
public interface ChannelReader<T> {

    String getValue(String key, String defaultValue);

    /**
     * Reads the values once; later calls return the loaded reader.
     */
    T load();
}
