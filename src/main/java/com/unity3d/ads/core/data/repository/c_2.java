/*
 * One-argument function over a stored AndroidDiagnosticEventRepository: invoke(event) casts the
 * argument to a DiagnosticEvent and passes it with the repository to static method d, c or e,
 * chosen by index 0, 1 or any other value.
 */
package com.unity3d.ads.core.data.repository;

import functions.ReceiptRecord;

import gatewayprotocol.v1.DiagnosticEventRequestOuterClass;

public final class c_2 implements ReceiptRecord {
    // selects the call made by invoke()
    public final int b;
    public final AndroidDiagnosticEventRepository c;

    public c_2(AndroidDiagnosticEventRepository androidDiagnosticEventRepository, int index) {
        this.b = index;
        this.c = androidDiagnosticEventRepository;
    }

    @Override // functions.ReceiptRecord
    public final Object invoke(Object event) {
        switch (b) {
            case 0:
                return AndroidDiagnosticEventRepository.d(c, (DiagnosticEventRequestOuterClass.DiagnosticEvent) event);
            case 1:
                return AndroidDiagnosticEventRepository.c(c, (DiagnosticEventRequestOuterClass.DiagnosticEvent) event);
            default:
                return AndroidDiagnosticEventRepository.e(c, (DiagnosticEventRequestOuterClass.DiagnosticEvent) event);
        }
    }
}
