package app.login;

import org.json.JSONObject;

/**
 * Receives a login result as LoginResultBuilder builds it.
 */
public interface ResultCallback {
    void onResult(JSONObject data);
}
