/*
 * Stand-in for the broker's client library, which no registry serves: it holds only the members
 * this project calls and hands the messaging to an embedded or remote ActiveMQ 5 broker.
 */
package progress.message.jclient;

import java.io.IOException;
import java.util.Enumeration;

import javax.jms.JMSException;

/**
 * A broker connection: a javax.jms.Connection with named sessions and connection information.
 */
public interface Connection extends javax.jms.Connection {

  javax.jms.Session createSession(boolean transacted, int acknowledgeMode, String label) throws JMSException;

  String getBrokerURL();

  String[] getStandbyBrokerReconnectURLs();

  String[] getBrokerReconnectURLs();

  String getRoutingNodeName();

  int getConnectionState();

  void setConnectionStateChangeListener(ConnectionStateChangeListener listener);

  ConnectionStateChangeListener getConnectionStateChangeListener();

  boolean isFaultTolerant();

  boolean isSecure();

  String getConnectID();

  String getUsername();

  void setPingInterval(long interval);

  void setRejectionListener(RejectionListener listener) throws JMSException;

  boolean hasUnfinishedChannel(String channelID) throws JMSException;

  boolean hasUnfinishedChannels() throws JMSException;

  Channel getChannel(String channelID) throws JMSException, IOException;

  Enumeration getUnfinishedChannels() throws IOException, JMSException;

  Enumeration getUnfinishedChannelIDs() throws IOException, JMSException;
}
