/*
 * Abstract layer between CollectionRoot and LeafBase that adds no members.
 */
package app.collect;

public abstract class CollectionBase extends CollectionRoot {
}
