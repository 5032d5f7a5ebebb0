/*
 * Stand-in for the broker's client library, which no registry serves: it holds only the members
 * this project calls and hands the messaging to an embedded or remote ActiveMQ 5 broker.
 */
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A broker connection for topics.
 */
public interface TopicConnection extends Connection, javax.jms.TopicConnection {

  javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode, String label) throws JMSException;
}
