/*
 * Mutable pair of a string key and value with public fields, both null until assigned.
 */
package pay.model;

public final class KeyValue {

    public String key;

    public String value;
}
