// Lines moved out of src/main/java/app/ui/handlers/DeferredAction.java: the default kind (InMobi ad
// SDK internals under shortened names, com.inmobi.media.pk_2, with a receipts.ReceiptRecord), which
// no app code constructs, with its imports. Not compiled.

import android.content.Context;
import com.inmobi.media.pk_2;
import app.receipts.ReceiptRecord;

            default: {
                pk_2.b((Context) target, this.sequence, this.requestId, (ReceiptRecord) payload);
                break;
            }
