/*
 * Deferred call for several init and token use cases: by index it runs a static method of the
 * init-module listeners getter, the ad-activity check, the header-bidding token waiter, or the
 * token number provider, passing the stored target.
 */
package com.unity3d.ads.core.domain;

import com.unity3d.ads.core.data.repository.SessionRepository;

import functions.OwnerAction;

public final class a_2 implements OwnerAction {
    // selects the call made by invoke()
    public final int b;
    public final Object c;

    /**
     * For index 3 or above, target must be a SessionRepository rather than a use case object.
     */
    public a_2(Object target, int index) {
        this.b = index;
        this.c = target;
    }

    @Override // functions.OwnerAction
    public final Object invoke() {
        switch (b) {
            case 0:
                return AndroidGetInitModuleListeners.a((AndroidGetInitModuleListeners) c);
            case 1:
                return AndroidGetIsAdActivity.a((AndroidGetIsAdActivity) c);
            case 2:
                return CommonInitAwaitingGetHeaderBiddingToken.b((CommonInitAwaitingGetHeaderBiddingToken) c);
            default:
                return CommonTokenNumberProvider.a((SessionRepository) c);
        }
    }
}
