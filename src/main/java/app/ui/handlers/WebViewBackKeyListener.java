/*
 * Makes the back key step back through a WebView's history. On back key-down it goes back and
 * consumes the event when history exists; otherwise it returns false so the default back handling
 * runs. The view must be a WebView, or the cast fails.
 */
package app.ui.handlers;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

public final class WebViewBackKeyListener implements View.OnKeyListener {

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            WebView webView = (WebView) view;
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }
}
