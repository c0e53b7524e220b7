/*
 * Shared constant holder that cannot be instantiated or subclassed.
 */
package kd.hrmp.hric.common.constants;

public final class AppConstants {

    public static final int MAP_SIZE = 16;

    private AppConstants() {
    }
}
