/*
 * Creates one SharedState when the class is initialised and exposes it through a static final
 * field for code across the process to share.
 */
package org.strongswan.android.logic;

public abstract class SharedInstanceHolder {
    public static final SharedState instance = new SharedState();

}
