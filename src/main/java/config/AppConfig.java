/*
 * Lazily reads app_config.json once into a JSON object and answers lookups from it; the channel is
 * a separate mutable field, not read from the asset.
 */
package config;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

import codec.AppContext;

/**
 * App settings shipped in the asset app_config.json, plus the channel set at start.
 */
public class AppConfig {

    public static final String CONFIG_ASSET = "app_config.json";

    /**
     * Prefix of the keys this app stores in ConfigStore.
     */
    public static final String keyPrefix = "app_";

    private static AppConfig instance;

    private final JSONObject values;
    private String channel;

    private AppConfig(JSONObject values) {
        this.values = values;
    }

    /**
     * Synchronized so concurrent first calls read the asset once; AppContext must hold a context
     * before the first call.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig(load());
        }
        return instance;
    }

    private static JSONObject load() {
        try (InputStream in = AppContext.getAppContext().getAssets().open(CONFIG_ASSET)) {
            // The "\\A" delimiter matches only at input start, so next() returns the whole stream;
            // an empty asset makes next() throw.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            // A missing, empty or malformed asset surfaces here, and instance stays null so a
            // later call tries again.
            throw new IllegalStateException("asset " + CONFIG_ASSET, e);
        }
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String channelId() {
        return getChannel();
    }

    /**
     * Null when the key is absent.
     */
    public Object get(String key) {
        return values.opt(key);
    }

    public String getString(String key) {
        return values.optString(key);
    }

    public String getConfigValue(String key) {
        return getString(key);
    }
}
