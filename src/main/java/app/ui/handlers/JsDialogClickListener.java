package app.ui.handlers;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * which selects the action: 0 confirms. (Kinds 1, 2 and the default, InMobi internals that no app
 * code constructs, stand in leftout/app/ui/handlers/JsDialogClickListener.java.) The constructor
 * takes result first, the code second.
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
        }
    }
}
