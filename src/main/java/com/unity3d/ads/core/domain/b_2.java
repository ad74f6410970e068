/*
 * Deferred two-argument call: the index picks a static method of the lifecycle flow, the
 * header-bidding token waiter or the legacy load use case, and invoke() passes it the stored
 * target and argument after casting both.
 */
package com.unity3d.ads.core.domain;

import com.unity3d.ads.core.data.model.AdObject;
import com.unity3d.ads.core.data.model.LoadResult;

import functions.OwnerAction;

public final class b_2 implements OwnerAction {
    // selects the call made by invoke()
    public final int b;
    public final Object c;
    public final Object d;

    /**
     * argument must match index: a lifecycle listener for 0, a token string for 1, an AdObject for
     * 2, and a LoadResult.Failure for 3 or above.
     */
    public b_2(int index, Object target, Object argument) {
        this.b = index;
        this.c = target;
        this.d = argument;
    }

    @Override // functions.OwnerAction
    public final Object invoke() {
        switch (b) {
            case 0:
                return AndroidGetLifecycleFlow$invoke$2.h((AndroidGetLifecycleFlow) c, (AndroidGetLifecycleFlow$invoke$2$listener$1) d);
            case 1:
                return CommonInitAwaitingGetHeaderBiddingToken.a((CommonInitAwaitingGetHeaderBiddingToken) c, (String) d);
            case 2:
                return LegacyLoadUseCase.b((LegacyLoadUseCase) c, (AdObject) d);
            default:
                return LegacyLoadUseCase.a((LegacyLoadUseCase) c, (LoadResult.Failure) d);
        }
    }
}
