/*
 * Stateless no-argument call table: invoke() maps the index to one static supplier in the
 * accelerometer repository, the ad viewer invocation handler, the screen capture use case or the
 * service provider, and returns what that supplier gives. Instances hold no target, so the same
 * object can be invoked any number of times.
 */
package com.unity3d.ads.core.data.repository;

import com.unity3d.ads.core.domain.HandleInvocationsFromAdViewer;
import com.unity3d.ads.core.domain.WebViewScreenCapture;
import com.unity3d.services.core.di.ServiceProvider;

import functions.OwnerAction;

public final class a_2 implements OwnerAction {
    // selects the call made by invoke()
    public final int b;

    public a_2(int index) {
        this.b = index;
    }

    @Override // functions.OwnerAction
    public final Object invoke() {
        // These two locals hold primitive long results that must be boxed, because invoke()
        // returns Object.
        long accelerometerValue;
        long captureValue;
        switch (b) {
            case 0:
                // Boxed with Long.valueOf, so a result of 250 comes back as a Long 250.
                accelerometerValue = AccelerometerRepository.a();
                return Long.valueOf(accelerometerValue);
            case 1:
                return HandleInvocationsFromAdViewer.H();
            case 2:
                return HandleInvocationsFromAdViewer.m();
            case 3:
                return HandleInvocationsFromAdViewer.j();
            case 4:
                return HandleInvocationsFromAdViewer.p();
            case 5:
                return HandleInvocationsFromAdViewer.g();
            case 6:
                return HandleInvocationsFromAdViewer.N();
            case 7:
                return HandleInvocationsFromAdViewer.y();
            case 8:
                return HandleInvocationsFromAdViewer.r();
            case 9:
                // Boxed the same way as index 0.
                captureValue = WebViewScreenCapture.a();
                return Long.valueOf(captureValue);
            // Indexes 10 to 28 each call a different ServiceProvider factory.
            case 10:
                return ServiceProvider.e3();
            case 11:
                return ServiceProvider.o0();
            case 12:
                return ServiceProvider.U0();
            case 13:
                return ServiceProvider.Q1();
            case 14:
                return ServiceProvider.b1();
            case 15:
                return ServiceProvider.k0();
            case 16:
                return ServiceProvider.F1();
            case 17:
                return ServiceProvider.m();
            case 18:
                return ServiceProvider.S1();
            case 19:
                return ServiceProvider.s3();
            case 20:
                return ServiceProvider.p();
            case 21:
                return ServiceProvider.i0();
            case 22:
                return ServiceProvider.g0();
            case 23:
                return ServiceProvider.U();
            case 24:
                return ServiceProvider.j0();
            case 25:
                return ServiceProvider.L2();
            case 26:
                return ServiceProvider.Z2();
            case 27:
                return ServiceProvider.n3();
            case 28:
                return ServiceProvider.P();
            // Any index of 29 or above, or below 0, ends here and calls ServiceProvider.E().
            default:
                return ServiceProvider.E();
        }
    }
}
