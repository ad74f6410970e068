package app.ui.handlers;

import android.content.DialogInterface;
import android.webkit.JsResult;

import com.inmobi.media.ij;

/**
 * which selects the action: 0 confirms; 1, 2 and any other value go to ij.a, ij.b and ij.c. The
 * constructor takes result first, the code second.
 */
public final class JsDialogClickListener implements DialogInterface.OnClickListener {

    public final int which;
    public final JsResult result;

    public JsDialogClickListener(JsResult result, int what) {
        which = what;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        int code = this.which;
        JsResult result = this.result;
        switch (code) {
            case 0:
                result.confirm();
                return;
            case 1:
                ij.a(result, dialog, whichButton);
                return;
            case 2:
                ij.b(result, dialog, whichButton);
                return;
            default:
                ij.c(result, dialog, whichButton);
                return;
        }
    }
}
