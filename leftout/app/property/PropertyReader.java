/*
 * Contract for reading a property value, named by a q_2, from an owner object.
 */
package app.property;

import em.q_2;

public interface PropertyReader {
    Object getValue(Object owner, q_2 property);
}
