/*
 * Holds one shared FlowRegistry constant, EMPTY, created once from five calls to the same factory.
 */
package app.flow;

public abstract class FlowDefaults {
    public static final FlowRegistry EMPTY = new FlowRegistry(kotlin.collections.a_2.I(), kotlin.collections.a_2.I(),
            kotlin.collections.a_2.I(), kotlin.collections.a_2.I(), kotlin.collections.a_2.I());
}
