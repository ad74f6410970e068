// Lines moved out of src/main/java/app/ui/handlers/JsDialogClickListener.java: kinds 1, 2 and the
// default (InMobi ad SDK internals under shortened names, com.inmobi.media.ij), which no app code
// constructs, with their import. Not compiled.

import com.inmobi.media.ij;

            case 1:
                ij.a(result, dialog, whichButton);
                return;
            case 2:
                ij.b(result, dialog, whichButton);
                return;
            default:
                ij.c(result, dialog, whichButton);
                return;
