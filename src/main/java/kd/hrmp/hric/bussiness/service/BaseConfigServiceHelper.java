/*
 * Reads a configuration value from the JVM system properties; the result is null when the key is
 * not set.
 */
package kd.hrmp.hric.bussiness.service;

/**
 * 平台参数配置
 */
public class BaseConfigServiceHelper {

    public static String get(String key) {
        return System.getProperty(key);
    }
}
