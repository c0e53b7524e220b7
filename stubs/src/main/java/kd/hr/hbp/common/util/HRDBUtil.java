// Stand-in for the HR platform's raw SQL helper.
package kd.hr.hbp.common.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

public final class HRDBUtil {

    private HRDBUtil() {
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(sql, params, handler);
    }
}
