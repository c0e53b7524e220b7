// Stand-in for the platform's request context.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * Always zh_CN in this stub, whatever the user's language, unlike the platform, which gives
     * the current request's language.
     */
    public String getLang() {
        return "zh_CN";
    }

    public String getTraceId() {
        return traceId;
    }
}
