package org.strongswan.android.logic;

import java.util.UUID;

/** A value made once per process (a random id), shared through SharedInstanceHolder. */
public final class SharedState {
    public final String value = UUID.randomUUID().toString();
}
