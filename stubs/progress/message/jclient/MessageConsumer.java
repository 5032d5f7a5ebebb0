/*
 * Stand-in for the broker's client library, which no registry serves: it holds only the members
 * this project calls and hands the messaging to an embedded or remote ActiveMQ 5 broker.
 */
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A consumer with prefetch settings. Every message it delivers is a progress.message.jclient.Message.
 */
public interface MessageConsumer extends javax.jms.MessageConsumer {

  int getPrefetchCount();

  void setPrefetchCount(int count) throws JMSException;

  int getPrefetchThreshold();

  void setPrefetchThreshold(int threshold) throws JMSException;
}
