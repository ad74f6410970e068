/*
 * Returns the result of one of thirty no-argument static methods chosen by a kind fixed at
 * construction, spanning chartboost impl classes, the openrtb26 model types, vast and video
 * repository classes, chartboost tracking and clickthrough classes, and InMobi classes. The kind
 * is the only state, so one instance always calls the same method.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.si_2;
import com.chartboost.sdk.impl.u2_2;
import com.chartboost.sdk.impl.u7;
import com.chartboost.sdk.impl.v6_2;
import com.chartboost.sdk.impl.xl_2;
import com.chartboost.sdk.impl.y3_2;
import com.chartboost.sdk.internal.Model.openrtb26.BidRequest;
import com.chartboost.sdk.internal.Model.openrtb26.BrandVersion;
import com.chartboost.sdk.internal.Model.openrtb26.Regs;
import com.chartboost.sdk.internal.Model.openrtb26.StructuredUserAgent;
import com.chartboost.sdk.internal.Model.openrtb26.Video;
import com.chartboost.sdk.internal.vast.CandidateData;
import com.chartboost.sdk.internal.vast.ExclusionReason;
import com.chartboost.sdk.internal.video.repository.exoplayer.VideoRepositoryDownloadService;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.media.Ba;
import com.inmobi.media.Ej;
import com.inmobi.media.G0;
import com.inmobi.media.If;

import callbacks.OwnerAction;

public final class TaskExecutor implements OwnerAction {
    /**
     * Only 0 to 28 are matched exactly; every other value, negatives included, calls If.d.
     */
    public final int kind;

    public TaskExecutor(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return si_2.a();
            case 1:
                return u2_2.j();
            // Kinds 1 to 3 call u2_2 in the order j, i, f, so the numbering follows no name order
            // within a class.
            case 2:
                return u2_2.i();
            case 3:
                return u2_2.f();
            case 4:
                return u7.d();
            case 5:
                return u7.c();
            case 6:
                return v6_2.a();
            case 7:
                return v6_2.b();
            case 8:
                return xl_2.F();
            case 9:
                return y3_2.a();
            // Kinds 10 to 14 each call the static a() of an openrtb26 model class: BidRequest,
            // BrandVersion, Regs, StructuredUserAgent and Video.
            case 10:
                return BidRequest.a();
            case 11:
                return BrandVersion.a();
            case 12:
                return Regs.a();
            case 13:
                return StructuredUserAgent.a();
            case 14:
                return Video.a();
            case 15:
                return com.chartboost.sdk.internal.clickthrough.b_2.a();
            case 16:
                return CandidateData.a();
            case 17:
                return ExclusionReason.a();
            case 18:
                return VideoRepositoryDownloadService.a();
            case 19:
                return com.chartboost.sdk.tracking.g.c_2.a();
            // Kinds 20 to 29 call InMobi classes, and Ej, G0 and If each serve several kinds
            // through different methods.
            case 20:
                return InMobiBanner.e();
            case 21:
                return Ba.b();
            case 22:
                return Ej.f();
            case 23:
                return Ej.A();
            case 24:
                return Ej.C();
            case 25:
                return G0.a();
            case 26:
                return G0.b();
            case 27:
                return If.a();
            case 28:
                return If.e();
            // Kind 29 and every unmatched kind share this branch, so a mistyped kind returns
            // If.d's result rather than failing.
            default:
                return If.d();
        }
    }
}
