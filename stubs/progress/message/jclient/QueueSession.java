/*
 * Stand-in for the broker's client library, which no registry serves: it holds only the members
 * this project calls and hands the messaging to an embedded or remote ActiveMQ 5 broker.
 */
package progress.message.jclient;

/**
 * A session of a broker connection. Every consumer it creates is a
 * progress.message.jclient.MessageConsumer.
 */
public interface QueueSession extends javax.jms.QueueSession {
}
