/*
 * Stand-in for the broker's client library, which no registry serves: it holds only the members
 * this project calls and hands the messaging to an embedded or remote ActiveMQ 5 broker.
 */
package progress.message.jclient;

/**
 * Listener for messages the broker rejects, set on a connection. Nothing is rejected on the
 * stand-in.
 */
public interface RejectionListener {
}
