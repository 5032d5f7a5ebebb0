/*
 * Stand-in for the broker's client library, which no registry serves: it holds only the members
 * this project calls and hands the messaging to an embedded or remote ActiveMQ 5 broker.
 */
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A received message that knows the size of its body.
 */
public interface Message extends javax.jms.Message {

  /**
   * The size of the body in bytes; for a BytesMessage, its body length.
   */
  int getBodySize() throws JMSException;
}
