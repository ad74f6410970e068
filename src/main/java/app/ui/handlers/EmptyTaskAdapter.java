/*
 * Final TaskAdapter subclass that adds and overrides nothing.
 */
package app.ui.handlers;

import app.adapter.TaskAdapter;

public final class EmptyTaskAdapter extends TaskAdapter {
}
