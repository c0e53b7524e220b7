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

    private DB() {
    }

    public static void execute(String sql, Object... params) {
        query(sql, params, null);
    }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = DriverManager.getConnection(URL, "sa", "");
             PreparedStatement statement = connection.prepareStatement(sql)) {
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
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
