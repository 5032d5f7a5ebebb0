/*
 * Stand-in for the broker's client library, which no registry serves: it holds only the members
 * this project calls and hands the messaging to an embedded or remote ActiveMQ 5 broker.
 */
package progress.message.jclient;

/**
 * An unfinished channel of a connection. The stand-in keeps none.
 */
public interface Channel {
}
