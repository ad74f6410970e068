// Lines moved out of src/main/java/app/core/VpnStartCallback.java: kind 1, an InMobi SDK lambda
// (com.inmobi.media.r_2, Y9) that no app code constructs. Not compiled.

import android.content.Context;

import com.inmobi.media.Y9;

            default:
                return com.inmobi.media.r_2.a((Y9) service, (Context) server, connectionId);

    public VpnStartCallback(Y9 y, Context context, long cid) {
        this.kind = 1;
        this.service = y;
        this.server = context;
        this.connectionId = cid;
    }
