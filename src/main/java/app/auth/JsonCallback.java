/*
 * Receives a JSON reply; EntitlementsCallback also handles a null one.
 */
package app.auth;

import org.json.JSONObject;

public interface JsonCallback {
    void onResponse(JSONObject json);
}
