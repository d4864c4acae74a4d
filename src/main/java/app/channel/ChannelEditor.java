package app.channel;

/**
 * A channel store that can also change its values and write them back into the APK.
 */
public abstract class ChannelEditor implements ChannelReader<ChannelEditor> {

    public abstract ChannelEditor putValue(String key, String value);

    /**
     * Writes the current values into the APK file.
     */
    public abstract ChannelEditor commit();
}
