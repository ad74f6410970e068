package sqlite;

/**
 * 平台无关的 SQLite 连接接口。
 *
 * <p>通过 {@link SqlDriver} 获取实例。
 */
public interface SqlConnection extends AutoCloseable {

    /**
     * 编译一条 SQL 语句，返回可绑定参数和取值的 {@link SqlStatement}。
     *
     * @param sql SQL 语句
     */
    SqlStatement prepare(String sql);

    /** 连接是否已打开。 */
    boolean isOpen();
}
