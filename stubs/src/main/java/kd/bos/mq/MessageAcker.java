// Stand-in for the platform's message queue acknowledger.
package kd.bos.mq;

public interface MessageAcker {
    void discard(String messageId);
}
