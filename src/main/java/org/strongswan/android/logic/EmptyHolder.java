/*
 * Declares a final class with no fields or methods, which carries no state and no behaviour.
 */
package org.strongswan.android.logic;

public final class EmptyHolder {}
