/*
 * Pairs a name with a set that compares members by reference (==) instead of equals, so equal but
 * distinct objects stay separate.
 */
package app.server;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class NamedIdentitySet {
    public final String name;
    public final Set identitySet = Collections.newSetFromMap(new IdentityHashMap());

    public NamedIdentitySet(String str) {
        this.name = str;
    }
}
