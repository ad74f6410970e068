/*
 * Immutable record of one launch effect: the request token it belongs to, its effect type and the
 * Uri to open.
 */
package com.fenrivel.haloswan.ui.auth;

import android.net.Uri;

public final class LaunchEffect {
    public final long token;
    public final JalsaNoViewModel.EffectType effectType;
    public final Uri uri;

    public LaunchEffect(long token, JalsaNoViewModel.EffectType effectType, Uri uri) {
        this.token = token;
        this.effectType = effectType;
        this.uri = uri;
    }
}
