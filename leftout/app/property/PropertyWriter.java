/*
 * Extends PropertyReader so the same property can also be written on an owner.
 */
package app.property;

import em.q_2;

public interface PropertyWriter extends PropertyReader {
    void setValue(Object owner, q_2 property, Object value);
}
