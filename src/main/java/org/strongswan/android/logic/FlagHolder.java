/*
 * Mutable holder for one boolean flag, false until a caller sets it directly through the public
 * field.
 */
package org.strongswan.android.logic;

public final class FlagHolder {
    public boolean enabled;

}
