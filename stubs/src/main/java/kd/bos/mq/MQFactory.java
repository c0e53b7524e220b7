// Stand-in for the platform's message queue factory: bindings from every classpath mqconfig.properties.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    private volatile Properties bindings;

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region, queue, bindings().getProperty(region + "." + queue));
    }

    static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : MQFactory.class.getClassLoader();
    }

    private Properties bindings() {
        if (bindings == null) {
            Properties props = new Properties();
            try {
                Enumeration<URL> urls = classLoader().getResources("mqconfig.properties");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        props.load(in);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            bindings = props;
        }
        return bindings;
    }
}
