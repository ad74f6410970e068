/*
 * Abstract subclass of CollectionBase that adds no members of its own.
 */
package app.collect;

public abstract class LeafBase extends CollectionBase {
}
