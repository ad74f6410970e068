package sqlite;

/**
 * 平台无关的预编译 SQL 语句接口。
 */
public interface SqlStatement extends AutoCloseable {

    // ==================== 参数绑定 ====================

    /** 绑定 TEXT 参数。 */
    void bindText(int index, String value);

    /** 绑定 INTEGER 参数。 */
    void bindLong(int index, long value);

    /** 绑定 NULL 参数。 */
    void bindNull(int index);

    /** 清除所有已绑定的参数。 */
    void clearBindings();

    // ==================== 执行 ====================

    /**
     * 执行语句并前进游标到下一行。
     *
     * @return 若仍有行可以读取返回 true
     */
    boolean step();

    /** 重置语句，使其可再次执行。 */
    void reset();

    // ==================== 结果集读取 ====================

    /**
     * 读取当前行指定列的 INTEGER 值。
     *
     * @param col 列索引
     */
    long getLong(int col);

    /**
     * 读取当前行第 0 列的 INTEGER 值并转换为 boolean（非零为 true）。
     */
    default boolean getBoolean() {
        // Always reads column 0 of the current row, so the query must put the flag first. Any
        // nonzero value counts as true: 1, -1 and 42 all give true, and only 0 gives false.
        return getLong(0) != 0L;
    }

    /**
     * 读取当前行指定列的 TEXT 值。
     *
     * @param col 列索引
     */
    String getString(int col);

    /**
     * 检查当前行指定列是否为 NULL。
     *
     * @param col 列索引
     */
    boolean isNull(int col);

    /** 返回结果集列数。 */
    int getColumnCount();

    /**
     * 返回结果集列的名称。
     *
     * @param col 列索引
     */
    String getColumnName(int col);
}
