/*
 * Puts off a call on od_2 that passes an od_2 instance together with a JSONObject, and the kind
 * code picks one of eleven static two-argument methods when invoke runs.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.od_2;

import org.json.JSONObject;

import app.callback.OwnerAction;

public final class JsonSupplier implements OwnerAction {
    public final int kind;
    public final od_2 api;
    /**
     * Passed to the chosen method as its second argument; this class neither reads nor changes it.
     */
    public final JSONObject json;

    public JsonSupplier(od_2 apiCore, JSONObject jSONObject, int executor) {
        this.kind = executor;
        this.api = apiCore;
        this.json = jSONObject;
    }

    @Override // app.callback.OwnerAction
    public final Object invoke() {
        // Codes 0 to 9 each have their own method, while 10 and any other value, negatives
        // included, go to b.
        switch (this.kind) {
            case 0:
                return od_2.k(this.api, this.json);
            case 1:
                return od_2.j(this.api, this.json);
            case 2:
                return od_2.a(this.api, this.json);
            case 3:
                return od_2.i(this.api, this.json);
            case 4:
                return od_2.h(this.api, this.json);
            case 5:
                return od_2.g(this.api, this.json);
            case 6:
                return od_2.f(this.api, this.json);
            case 7:
                return od_2.e(this.api, this.json);
            case 8:
                return od_2.d(this.api, this.json);
            case 9:
                return od_2.c(this.api, this.json);
            default:
                return od_2.b(this.api, this.json);
        }
    }
}
