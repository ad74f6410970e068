/*
 * Routes navigation and errors of a WebViewFragment's WebView. Both shouldOverrideUrlLoading forms
 * pass the URL as a string to host.handleUrl, whose answer decides whether the WebView loads it.
 */
package app.ui.handlers;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;


public final class FlowWebViewClient extends WebViewClient {

    public final WebViewFragment host;

    public FlowWebViewClient(WebViewFragment host) {
        this.host = host;
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        // Converts the request-based error into the older per-code form of the superclass method.
        super.onReceivedError(webView, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        if (this.host.isActive()) {
            webView.getUrl();
            // Pages with an invalid certificate are not loaded.
            handler.cancel();
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // A true answer from handleUrl means the host took the URL and the WebView does not load
        // it.
        return this.host.handleUrl(url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        Uri url = request.getUrl();
        return this.host.handleUrl(url.toString());
    }
}
