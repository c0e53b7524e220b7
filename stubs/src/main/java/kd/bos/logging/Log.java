// Stand-in for the platform's logging facade.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {
    private final Logger logger;

    Log(Class<?> cls) {
        this.logger = LoggerFactory.getLogger(cls);
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public void info(String msg, Object... args) {
        logger.info(msg, args);
    }

    public void warn(String msg, Object... args) {
        logger.warn(msg, args);
    }

    public void error(String msg, Object... args) {
        logger.error(msg, args);
    }

    public void error(Throwable t) {
        logger.error(String.valueOf(t), t);
    }
}
