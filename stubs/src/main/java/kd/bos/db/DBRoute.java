// Stand-in for the platform's database route: one database serves every route.
package kd.bos.db;

public class DBRoute {

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
