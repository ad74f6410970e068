/*
 * Cancels the JsResult of a JavaScript dialog when its button is tapped, so the page's confirm()
 * returns false; the button index is ignored.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsCancelListener implements DialogInterface.OnClickListener {

    public final JsResult result;

    public JsCancelListener(JsResult result) {
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        this.result.cancel();
    }
}
