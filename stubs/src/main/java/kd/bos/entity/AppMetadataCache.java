// Stand-in for the platform's application metadata cache.
package kd.bos.entity;

import kd.bos.db.DBRoute;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        return new AppInfo(DBRoute.of(appId));
    }

    public static class AppInfo {
        private final DBRoute dbRoute;

        AppInfo(DBRoute dbRoute) {
            this.dbRoute = dbRoute;
        }

        public DBRoute getDbRoute() {
            return dbRoute;
        }
    }
}
