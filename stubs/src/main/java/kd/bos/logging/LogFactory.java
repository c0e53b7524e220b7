// Stand-in for the platform's logging facade.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log(cls);
    }
}
