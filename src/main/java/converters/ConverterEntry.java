package converters;

import codec.options.ResourceDecoder;

/**
 * 转换器条目。
 */
public final class ConverterEntry {

    /**
     * 源类型。
     */
    public final Class rawType;

    /**
     * 目标类型。
     */
    public final Class targetType;

    /**
     * 具体转换器。
     */
    public final ResourceDecoder converter;

    /**
     * @param rawType    源类型
     * @param targetType 目标类型
     * @param converter  转换器
     */
    public ConverterEntry(Class rawType, Class targetType, ResourceDecoder converter) {
        // All three fields are fixed here, and with no equals, entries match only by identity. The
        // types are raw Class, so nothing checks the converter against them.
        this.rawType = rawType;
        this.targetType = targetType;
        this.converter = converter;
    }
}
