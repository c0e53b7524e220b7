// Stand-in for the platform's message queue publisher: delivers in the publishing thread.
package kd.bos.mq;

import java.util.UUID;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessagePublisher {
    private static final Log LOG = LogFactory.getLog(MessagePublisher.class);

    private final String region;
    private final String queue;
    private final String consumerClass;

    MessagePublisher(String region, String queue, String consumerClass) {
        this.region = region;
        this.queue = queue;
        this.consumerClass = consumerClass;
    }

    /**
     * Ignores the route and any open transaction, unlike the platform's method, which ties the
     * send to the database transaction.
     */
    public void publishInDbTranscation(DBRoute route, Object body) {
        if (consumerClass == null) {
            LOG.warn("No consumer bound to queue {}.{}, message dropped.", region, queue);
            return;
        }
        MessageConsumer consumer;
        try {
            consumer = (MessageConsumer) Class.forName(consumerClass.trim(), true, MQFactory.classLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create consumer " + consumerClass, e);
        }
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String messageId) {
            }

            @Override
            public void discard(String messageId) {
                LOG.warn("Message {} on queue {}.{} discarded.", messageId, region, queue);
            }
        };
        consumer.onMessage(body, UUID.randomUUID().toString(), false, acker);
    }

    public void close() {
    }
}
