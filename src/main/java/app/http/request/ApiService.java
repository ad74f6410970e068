/*
 * Declares the app's HTTP calls to URLs that the caller passes whole, each returning the body as a
 * String: a POST with url-encoded form fields, and a GET with or without a map of headers.
 */
package app.http.request;

import java.util.HashMap;
import java.util.Map;

import httpapi.FormEncoded;
import httpapi.FormFields;
import httpapi.GetRequest;
import httpapi.HeaderFields;
import httpapi.PostRequest;
import httpapi.RequestUrl;
import httpclient.HttpCall;

public interface ApiService {
    @PostRequest
    @FormEncoded
    HttpCall<String> post(@RequestUrl String url, @FormFields HashMap<String, String> params);

    @GetRequest
    HttpCall<String> get(@RequestUrl String url);

    @GetRequest
    HttpCall<String> getWithParams(@RequestUrl String fullUrl, @HeaderFields Map<String, String> headers);
}
