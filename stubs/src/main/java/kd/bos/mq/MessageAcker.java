// Stand-in for the platform's message queue acknowledger.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void discard(String messageId);
}
