package app.store;

import java.util.HashSet;

/**
 * The home-offer keys ("identityKey:modelKey") of the account: those shown on screen (impression
 * counted) and those the person closed.
 */
public final class EntrySets {
    public final Object shownKeys = new HashSet<String>();
    public final Object dismissedKeys = new HashSet<String>();
}
