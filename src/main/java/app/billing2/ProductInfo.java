/*
 * Holds one product's id, title, description and tags as fixed values.
 */
package app.billing2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProductInfo {
    public final String productId;
    public final String title;
    public final List tags;
    public final String description;

    public ProductInfo(String productId, String title, List tags, String description) {
        this.productId = productId;
        this.title = title;
        // Copies tags so later edits to the caller's list don't show through; a null list becomes
        // an empty one.
        this.tags = tags == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList(tags));
        this.description = description;
    }
}
