/*
 * Provides one shared fixed-size pool for initialization validation, sized to the processor count
 * when the class loads.
 */
package kd.hrmp.hric.bussiness.service.factory;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadPoolFactory {

    /**
     * Daemon threads named hric-init-validate-N never keep the JVM alive; when every thread is
     * busy, new work waits in the pool's queue.
     */
    private static final Executor INIT_VALIDATE_EXECUTOR = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors(),
            new ThreadFactoryBuilder().setNameFormat("hric-init-validate-%d").setDaemon(true).build());

    public static Executor getInitValidateExecutor() {
        return INIT_VALIDATE_EXECUTOR;
    }
}
