package com.fenrivel.haloswan.auth.account;

/**
 * Whether the password call sets a first password or changes an existing one.
 */
public enum HaloAccountPasswordApi$Mode {
    SET,
    CHANGE
}
