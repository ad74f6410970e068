/*
 * Callback interface through which an ItemList response is delivered.
 */
package app.billing;

import app.billing2.ItemList;

public interface ResultCallback2 {
    void deliver(ItemList response);
}
