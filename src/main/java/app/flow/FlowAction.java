/*
 * Base for actions run on a c_2 target with an argument list.
 */
package app.flow;

import em.c_2;

import java.util.List;

import kotlin.collections.EmptyList;

public abstract class FlowAction {
    /**
     * Passes an EmptyList instance as the argument list.
     */
    public static void runEmpty(FlowAction action, c_2 target) {
        action.run(target, EmptyList.b);
    }

    public abstract void run(c_2 target, List args);
}
