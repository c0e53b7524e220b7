// Stand-in for the platform's database access: one H2 database serves every route.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.exception.KDBizException;

public final class DB {

    private static final String URL = System.getProperty("hric.db.url", "jdbc:h2:mem:hric;DB_CLOSE_DELAY=-1");

    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();

    private DB() {
    }

    public static void execute(String sql, Object... params) {
        query(sql, params, null);
    }

    public static void inTransaction(Runnable work) {
        try (Connection connection = DriverManager.getConnection(URL, "sa", "")) {
            connection.setAutoCommit(false);
            TRANSACTION.set(connection);
            try {
                work.run();
                connection.commit();
            } catch (RuntimeException e) {
                connection.rollback();
                throw e;
            } finally {
                TRANSACTION.remove();
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        Connection transaction = TRANSACTION.get();
        try (Connection connection = transaction == null ? DriverManager.getConnection(URL, "sa", "") : null) {
            return run(transaction == null ? connection : transaction, sql, params, handler);
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static <T> T run(Connection connection, String sql, Object[] params, ResultSetHandler<T> handler) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            if (handler == null) {
                statement.execute();
                return null;
            }
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        }
    }
}
