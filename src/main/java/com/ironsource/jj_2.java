/*
 * Packages the arguments of AuthManager.fetchAccessToken so that call can be posted to a handler
 * or executor and run later; run forwards every stored value unchanged except the two counters.
 */
package com.ironsource;

import android.content.Context;

import app.auth.AuthManager;
import app.auth.AuthResultCallback;
import app.util.Deadline;

import net.openid.appauth.AuthState;

/**
 * One delayed retry of AuthManager.fetchAccessToken after a failed token refresh: the next
 * attempt index, one retry fewer, and the same state, generation, deadline and saved copy.
 */
public final class jj_2 implements Runnable {
    public final int maxRetries;
    public final int attemptIndex;
    public final long generation;
    public final Context context;
    public final AuthState attempt;
    public final Deadline client;
    public final String sessionId;
    public final AuthResultCallback callback;
    public final AuthManager owner;

    public jj_2(int maxRetries, int attemptIndex, long generation, Context context, AuthState attempt, Deadline client, String sessionId, AuthResultCallback callback, AuthManager owner) {
        this.maxRetries = maxRetries;
        this.attemptIndex = attemptIndex;
        this.generation = generation;
        this.context = context;
        this.attempt = attempt;
        this.client = client;
        this.sessionId = sessionId;
        this.callback = callback;
        this.owner = owner;
    }

    @Override
    public void run() {
        // Each run moves the counters by one: a task built with maxRetries 3 and attemptIndex 0
        // calls with 2 and 1. The fifth argument is always false here.
        this.owner.fetchAccessToken(this.context, this.attempt, this.generation, this.client, false, this.maxRetries - 1, this.attemptIndex + 1, this.sessionId, this.callback);
    }
}
