/*
 * Gives a WebViewFragment's WebView its JavaScript confirm dialog, progress display and file
 * choosing, reading and writing state on the host fragment. onJsConfirm shows an InputDialog whose
 * OK and Cancel buttons confirm or cancel the JsResult, or cancels it at once when the host isn't
 * active. The file chooser entry points store the WebView's callback on the host, in
 * multiFileCallback for the platform override and in singleFileCallback for the openFileChooser
 * overloads, before calling launchFileChooser.
 */
package app.ui.handlers;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.fenrivel.haloswan.R;
import app.server.InputDialog;

public final class FlowWebChromeClient extends WebChromeClient {

    public final WebViewFragment host;

    public FlowWebChromeClient(WebViewFragment host) {
        this.host = host;
    }

    @Override
    public final boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
        WebViewFragment host = this.host;
        // Returning true below tells the WebView the dialog is handled here, so the result must be
        // settled on every path; an inactive host cancels it right away.
        if (host.isActive()) {
            InputDialog dialog = new InputDialog(webView.getContext());
            dialog.setTitle(R.string.dialog_info);
            dialog.message = message;
            dialog.setMessage(message);
            AlertDialog.Builder alert = dialog.setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0))
               .setNegativeButton(android.R.string.cancel, new JsCancelListener(result));
            PaymentCancelDispatcher dispatcher = new PaymentCancelDispatcher(result, 3);
            alert.setOnCancelListener(dispatcher);
            alert.create().show();
        } else {
            result.cancel();
        }
        return true;
    }

    @Override
    public final void onProgressChanged(WebView webView, int progress) {
        WebViewFragment host = this.host;
        // The page title is used only when the fragment has no title of its own, and only once
        // progress passes 30.
        if (progress > 30 && TextUtils.isEmpty(host.title)) {
            host.toolbar.setTitle(webView.getTitle());
        }
        // With content progress on, the bar stays hidden. The wheel is hidden the first time
        // progress passes 80, and pendingRefresh keeps that to once: with progress 85 then 100, it
        // is hidden at 85 only.
        if (host.showContentProgress) {
            host.progressBar.setVisibility(View.GONE);
            if (progress > 80 && !host.pendingRefresh) {
                host.pendingRefresh = true;
                host.progressWheel.setVisibility(View.GONE);
            }
        } else if (progress > 80) {
            host.progressBar.setVisibility(View.GONE);
        } else if (host.progressBar.getVisibility() == View.GONE) {
            host.progressBar.setVisibility(View.VISIBLE);
        }
        host.progressBar.setProgress(progress);
        super.onProgressChanged(webView, progress);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback callback, WebChromeClient.FileChooserParams params) {
        WebViewFragment host = this.host;
        // The callback is stored before launching so the chooser result can reach it; returning
        // true means the app takes charge of calling it.
        host.multiFileCallback = callback;
        WebViewFragment.launchFileChooser(host);
        return true;
    }

    /**
     * All three overloads behave the same: they ignore any extra String arguments and store the
     * callback in singleFileCallback.
     */
    public void openFileChooser(ValueCallback<Uri> callback) {
        WebViewFragment host = this.host;
        host.singleFileCallback = callback;
        WebViewFragment.launchFileChooser(host);
    }

    public void openFileChooser(ValueCallback callback, String str) {
        WebViewFragment host = this.host;
        host.singleFileCallback = callback;
        WebViewFragment.launchFileChooser(host);
    }

    public void openFileChooser(ValueCallback<Uri> callback, String str, String str2) {
        WebViewFragment host = this.host;
        host.singleFileCallback = callback;
        WebViewFragment.launchFileChooser(host);
    }
}
