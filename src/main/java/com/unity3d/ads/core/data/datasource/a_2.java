/*
 * Deferred call bound to a source object and one argument: index 0 runs the volume-settings
 * callback with its content observer, and any other index runs the ad revenue listener with a
 * Bundle.
 */
package com.unity3d.ads.core.data.datasource;

import android.os.Bundle;

import functions.OwnerAction;

public final class a_2 implements OwnerAction {
    // selects the call made by invoke()
    public final int b;
    public final Object c;
    public final Object d;

    /**
     * source and argument are stored as Object and cast only inside invoke(), so a type that does
     * not match index fails with ClassCastException when invoked, not when constructed.
     */
    public a_2(int index, Object source, Object argument) {
        this.b = index;
        this.c = source;
        this.d = argument;
    }

    @Override // functions.OwnerAction
    public final Object invoke() {
        switch (b) {
            case 0:
                return AndroidDynamicDeviceInfoDataSource$volumeSettingsChange$1.h((AndroidDynamicDeviceInfoDataSource) c, (AndroidDynamicDeviceInfoDataSource$volumeSettingsChange$1$contentObserver$1) d);
            default:
                return MaxAdRevenueListener.b((MaxAdRevenueListener) c, (Bundle) d);
        }
    }
}
