/*
 * Deferred call on one AndroidCacheRepository: index 0 runs its static method a and any other
 * index its static method b, each given the stored repository.
 */
package com.unity3d.ads.core.data.repository;

import functions.OwnerAction;

public final class b_2 implements OwnerAction {
    // selects the call made by invoke()
    public final int b;
    public final AndroidCacheRepository c;

    /**
     * Index values above 1, or below 0, behave like 1.
     */
    public b_2(AndroidCacheRepository androidCacheRepository, int index) {
        this.b = index;
        this.c = androidCacheRepository;
    }

    @Override // functions.OwnerAction
    public final Object invoke() {
        switch (b) {
            case 0:
                return AndroidCacheRepository.a(c);
            default:
                return AndroidCacheRepository.b(c);
        }
    }
}
