// Lines moved out of src/main/java/app/billing/DispatchTask.java: the default kind (InMobi ad SDK
// internals under shortened names, com.inmobi.media.ok_2 and pk_2, with a receipt.ReceiptRecord),
// which no app code constructs, with its imports. Not compiled.

import com.inmobi.media.ok_2;
import com.inmobi.media.pk_2;
import app.receipt.ReceiptRecord;

            // Every kind other than 0 to 3 ends up here.
            default:
                Context context = (Context) this.target;
                long firstValue = this.primary;
                long secondValue = this.secondary;
                ok_2 config = (ok_2) this.argument;
                ReceiptRecord receiptRecord = (ReceiptRecord) this.payload;
                pk_2.b(context, firstValue, secondValue, config, receiptRecord);
                return;
