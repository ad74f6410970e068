package jsonresult;

import org.json.JSONObject;

/**
 * Receives the JSON answer of a signed-in request (OfferRequestCallback kind 2): the body, an empty
 * object for an empty successful body, or null for any failure.
 */
public interface JsonResultHandler {
    void deliver(JSONObject json);
}
