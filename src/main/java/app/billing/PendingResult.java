/*
 * Immutable holder pairing a key and a tag with an ItemList result.
 */
package app.billing;

import app.billing2.ItemList;

public final class PendingResult {
    public final String key;
    public final ItemList result;
    public final String tag;

    public PendingResult(String key, String tag, ItemList result) {
        this.key = key;
        this.result = result;
        this.tag = tag;
    }
}
