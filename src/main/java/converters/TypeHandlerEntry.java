package converters;

import codec.options.StrategyEncoder;

/**
 * 单一类型的处理器条目。
 */
public final class TypeHandlerEntry {

    /**
     * 匹配的具体类型。
     */
    public final Class type;

    /**
     * 该类型对应的处理器。
     */
    public final StrategyEncoder handler;

    /**
     * @param type    匹配类型
     * @param handler 类型处理器
     */
    public TypeHandlerEntry(Class type, StrategyEncoder handler) {
        // A fixed pairing of one class and its handler. Because Class is raw, the handler's fit is
        // not type-checked.
        this.type = type;
        this.handler = handler;
    }
}
