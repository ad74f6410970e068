// Lines moved out of src/main/java/app/billing/TimeoutTask.java: the default kind (an InMobi SDK
// call), which no app code constructs, with its imports. Not compiled.

import android.content.Context;
import com.inmobi.sdk.InMobiSdk;

            default: {
                Context ctx = (Context) target;
                InMobiSdk.a(ctx, token, queryTime);
            }
