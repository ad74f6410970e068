/*
 * Implements RenderInterface by casting four untyped arguments to SurfaceView, g1_2, dj_2 and p8_2
 * and passing them, with the context and the stored owner, to s1_2.b for kind 0 or s1_2.a for any
 * other kind, returning that method's result.
 */
package app.dispatch5;

import android.content.Context;
import android.view.SurfaceView;

import com.chartboost.sdk.impl.dj_2;
import com.chartboost.sdk.impl.g1_2;
import com.chartboost.sdk.impl.p8_2;
import com.chartboost.sdk.impl.s1_2;

import callbacks.RenderInterface;

public final class SurfaceRenderAdapter implements RenderInterface {
    public final int kind;
    public final s1_2 owner;

    public SurfaceRenderAdapter(s1_2 owner, int i) {
        this.kind = i;
        this.owner = owner;
    }

    @Override
    public final Object render(Context context, Object obj, Object obj2, Object obj3, Object obj4) {
        switch (this.kind) {
            case 0:
                SurfaceView surfaceView = (SurfaceView) obj;
                return s1_2.b(this.owner, context, (SurfaceView) obj, (g1_2) obj2, (dj_2) obj3, (p8_2) obj4);
            default:
                surfaceView = (SurfaceView) obj;
                return s1_2.a(this.owner, context, (SurfaceView) obj, (g1_2) obj2, (dj_2) obj3, (p8_2) obj4);
        }
    }
}
