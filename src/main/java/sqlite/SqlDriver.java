package sqlite;

/**
 * 平台无关的 SQLite 驱动入口接口。
 *
 * <p>调用 {@link #open(String)} 建立连接。
 */
public interface SqlDriver {

    /**
     * 打开指定路径的 SQLite 数据库。
     *
     * @param path 数据库路径字符串
     * @return 已建立的连接
     */
    SqlConnection open(String path);

    /** 当前平台是否可用。 */
    boolean isAvailable();
}
