package password;

import com.fenrivel.haloswan.auth.account.HaloAccountPasswordApi;

import org.json.JSONObject;

import app.auth.AuthManager;

// Which password call an account's access token allows.
public final class PasswordModes {

    /**
     * CHANGE when the token's "has_password" claim is true or absent, SET when it is false, null
     * for no token or one that cannot be decoded.
     */
    public static HaloAccountPasswordApi.Mode modeFor(String token) {
        if (token == null) {
            return null;
        }
        JSONObject payload = AuthManager.decodeJwtPayload(token);
        if (payload == null) {
            return null;
        }
        return payload.optBoolean("has_password", true) ? HaloAccountPasswordApi.Mode.CHANGE : HaloAccountPasswordApi.Mode.SET;
    }
}
