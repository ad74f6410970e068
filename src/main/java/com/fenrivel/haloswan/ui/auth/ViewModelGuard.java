/*
 * Immutable pairing of a view model with a long token; it has no behaviour.
 */
package com.fenrivel.haloswan.ui.auth;

public final class ViewModelGuard {
    public final JalsaNoViewModel viewModel;
    public final long token;

    public ViewModelGuard(JalsaNoViewModel viewModel, long token) {
        this.viewModel = viewModel;
        this.token = token;
    }
}
