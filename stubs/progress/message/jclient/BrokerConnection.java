/*
 * Stand-in for the broker's client library, which no registry serves: it holds only the members
 * this project calls and hands the messaging to an embedded or remote ActiveMQ 5 broker.
 */
package progress.message.jclient;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnection;

/**
 * The connection a ConnectionFactory opens: an ActiveMQ connection whose sessions, consumers and
 * received messages are handed out as this library's types. A dropped broker connection reaches
 * the ExceptionListener with error code ErrorCodes.ERR_CONNECTION_DROPPED. The stand-in keeps no
 * channels, so it never has unfinished ones.
 */
class BrokerConnection implements QueueConnection, TopicConnection {

  /** Values of getConnectionState(). */
  static final int ACTIVE = 0;
  static final int FAILED = 2;
  static final int CLOSED = 3;

  private final ActiveMQConnection m_amq;
  private final String m_brokerURL;
  private final String[] m_reconnectURLs;
  private final String m_username;
  private final String m_connectID;
  private volatile ExceptionListener m_listener;
  private ConnectionStateChangeListener m_stateListener;

  BrokerConnection(ActiveMQConnection amq, String brokerURL, String[] reconnectURLs, String username, String connectID) throws JMSException {
    m_amq = amq;
    m_brokerURL = brokerURL;
    m_reconnectURLs = reconnectURLs;
    m_username = username;
    m_connectID = connectID;
    m_amq.setExceptionListener(new ExceptionListener() {
      public void onException(JMSException e) {
        onBrokerException(e);
      }
    });
  }

  private void onBrokerException(JMSException e) {
    ExceptionListener listener = m_listener;
    if (listener == null)
      return;
    if (m_amq.isTransportFailed() || e.getCause() instanceof IOException || e.getLinkedException() instanceof IOException) {
      JMSException dropped = new JMSException("Connection dropped: " + e.getMessage(), String.valueOf(ErrorCodes.ERR_CONNECTION_DROPPED));
      dropped.setLinkedException(e);
      e = dropped;
    }
    listener.onException(e);
  }

  public javax.jms.Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
    return (javax.jms.Session) Forwarder.wrap(m_amq.createSession(transacted, acknowledgeMode), QueueSession.class);
  }

  /**
   * ActiveMQ sessions have no names, so the label is not kept.
   */
  public javax.jms.Session createSession(boolean transacted, int acknowledgeMode, String label) throws JMSException {
    return createSession(transacted, acknowledgeMode);
  }

  public javax.jms.QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
    return (javax.jms.QueueSession) createSession(transacted, acknowledgeMode);
  }

  public javax.jms.QueueSession createQueueSession(boolean transacted, int acknowledgeMode, String label) throws JMSException {
    return (javax.jms.QueueSession) createSession(transacted, acknowledgeMode);
  }

  public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
    return (javax.jms.TopicSession) createSession(transacted, acknowledgeMode);
  }

  public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode, String label) throws JMSException {
    return (javax.jms.TopicSession) createSession(transacted, acknowledgeMode);
  }

  public String getClientID() throws JMSException {
    return m_amq.getClientID();
  }

  public void setClientID(String clientID) throws JMSException {
    m_amq.setClientID(clientID);
  }

  public ConnectionMetaData getMetaData() throws JMSException {
    return m_amq.getMetaData();
  }

  public ExceptionListener getExceptionListener() {
    return m_listener;
  }

  public void setExceptionListener(ExceptionListener listener) {
    m_listener = listener;
  }

  public void start() throws JMSException {
    m_amq.start();
  }

  public void stop() throws JMSException {
    m_amq.stop();
  }

  public void close() throws JMSException {
    m_amq.close();
  }

  public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
    return m_amq.createConnectionConsumer(destination, messageSelector, sessionPool, maxMessages);
  }

  public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
    return m_amq.createConnectionConsumer(queue, messageSelector, sessionPool, maxMessages);
  }

  public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
    return m_amq.createConnectionConsumer(topic, messageSelector, sessionPool, maxMessages);
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
    return m_amq.createDurableConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages);
  }

  public String getBrokerURL() {
    return m_brokerURL;
  }

  /**
   * The stand-in has no standby broker.
   */
  public String[] getStandbyBrokerReconnectURLs() {
    return new String[0];
  }

  public String[] getBrokerReconnectURLs() {
    return (String[]) m_reconnectURLs.clone();
  }

  public String getRoutingNodeName() {
    return m_amq.getBrokerName();
  }

  /**
   * This stub only ever returns ACTIVE, FAILED or CLOSED, judged from the ActiveMQ connection. The
   * real library also reports a reconnecting state, value 1, while a fault-tolerant connection is
   * being re-established.
   */
  public int getConnectionState() {
    if (m_amq.isClosed())
      return CLOSED;
    return m_amq.isTransportFailed() ? FAILED : ACTIVE;
  }

  /**
   * The listener is only stored here, for getConnectionStateChangeListener to give back, and
   * nothing in this stub ever calls it. The real library notifies this listener when the
   * connection's state changes.
   */
  public void setConnectionStateChangeListener(ConnectionStateChangeListener listener) {
    m_stateListener = listener;
  }

  public ConnectionStateChangeListener getConnectionStateChangeListener() {
    return m_stateListener;
  }

  public boolean isFaultTolerant() {
    return m_brokerURL.startsWith("failover:");
  }

  public boolean isSecure() {
    return m_brokerURL.startsWith("ssl:");
  }

  public String getConnectID() {
    return m_connectID;
  }

  public String getUsername() {
    return m_username;
  }

  /**
   * The ActiveMQ transport keeps its own inactivity monitor, so the interval is not used.
   */
  public void setPingInterval(long interval) {
  }

  /**
   * Nothing is rejected on the stand-in, so the listener is never called and not kept.
   */
  public void setRejectionListener(RejectionListener listener) {
  }

  public boolean hasUnfinishedChannel(String channelID) {
    return false;
  }

  public boolean hasUnfinishedChannels() {
    return false;
  }

  public Channel getChannel(String channelID) {
    return null;
  }

  public Enumeration getUnfinishedChannels() {
    return Collections.emptyEnumeration();
  }

  public Enumeration getUnfinishedChannelIDs() {
    return Collections.emptyEnumeration();
  }
}
