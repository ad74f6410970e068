/*
 * Groups two empty insertion-ordered maps under one object, with no logic.
 */
package net.ip;

import java.util.LinkedHashMap;

/**
 * Two insertion-ordered maps.
 */
public final class RangeMaps {
    public final LinkedHashMap byName = new LinkedHashMap();
    public final LinkedHashMap byAddress = new LinkedHashMap();
}
