// Lines moved out of src/main/java/app/remote2/RemoteGateFallbackTask.java: the mode other than 0,
// an InMobi SDK lambda (com.inmobi.media.Fm) that no app code constructs. Not compiled.

import com.inmobi.media.Fm;

            default:
                Fm.a(g);
                break;
