/*
 * Immutable pairing of a class with its encoder; both fields are fixed at construction and are not
 * null-checked.
 */
package converters;

import codec.options.FileEncoder;

/**
 * 类型与编码器的绑定项。
 */
public final class TypeBinding {

    /**
     * 原始类型。
     */
    public final Class type;

    /**
     * 该类型对应的编码器。
     */
    public final FileEncoder factory;

    public TypeBinding(Class type, FileEncoder factory) {
        this.type = type;
        this.factory = factory;
    }
}
