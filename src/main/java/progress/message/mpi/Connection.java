package progress.message.mpi;

import java.io.IOException;
import java.util.Enumeration;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

import progress.message.jclient.Channel;
import progress.message.jclient.ConnectionStateChangeListener;
import progress.message.jclient.RejectionListener;

/**
 * Wraps a jclient Connection and adds adaptive pacing settings. With no underlying connection,
 * getters return null, false or -1 and setters do nothing. Only session and connection-consumer
 * creation throw in that case.
 */
public class Connection implements progress.message.jclient.mp.Connection {

    protected static final String MP_SESSION_LABEL = "(MP Session)";
    private progress.message.jclient.Connection conn = null;
    private String ConnectionName;
    /**
     * Defaults are pacing off, batch size 10 and timer 1. The setters below store values as given,
     * with no range check.
     */
    private boolean ENABLE_ADAPTIVE_PACING = false;
    private int ADAPTIVE_PACING_BATCH_SIZE = 10;
    private int ADAPTIVE_PACING_TIMER = 1;

    public javax.jms.Session createSession(boolean transacted, int acknowledgeMode)
        throws JMSException {
        // A null label is allowed; it becomes just the MP session suffix.
        return createSession(transacted, acknowledgeMode, null);
    }

    public javax.jms.Session createSession(boolean transacted, int acknowledgeMode, String label)
        throws JMSException {
        Session mps = null;
        // Every session from this connection is given the same fixed channel ID.
        final String channelId = "UNMANAGED/SessionID:default";
        if (conn == null) {
             throw new JMSException("Managed Client Illegal State exception. Connection is null.");
        }
        // The suffix is always appended. A label of "orders" gives "orders(MP Session)", and null
        // gives "(MP Session)".
        final String sessionLabel = ((label == null) ? "" : label) + MP_SESSION_LABEL;
        // With pacing on, the caller may not ask for a transacted session. The underlying session
        // is always transacted and is committed in batches by the consumers.
        if (this.getAdaptivePacing()) {
            if (transacted) {
                throw new JMSException("Adaptive Pacing session creation exception. Session may not be transacted.");
            }
            // Adaptive pacing commits received messages in batches, so the underlying session is transacted.
            mps = new Session(conn.createSession(true, acknowledgeMode, sessionLabel), this, channelId, label);
        } else {
            // Without pacing, the transacted flag and acknowledge mode pass through unchanged.
            mps = new Session(conn.createSession(transacted, acknowledgeMode, sessionLabel), this, channelId, label);
        }
        return mps;
    }

    public String getClientID()
        throws JMSException {
        if (conn != null) {
            return conn.getClientID();
        }
        return null;

    }

    public void setClientID(String clientID)
        throws JMSException {
        if (conn != null){
            conn.setClientID(clientID);
        }
    }

    public ConnectionMetaData getMetaData()
        throws JMSException {
        if (conn != null) {
            return conn.getMetaData();
        }
        return null;
    }

    public ExceptionListener getExceptionListener()
        throws JMSException {
        if (conn != null) {
            return conn.getExceptionListener();
        }
        return null;
    }

    public void setExceptionListener(ExceptionListener listener)
        throws JMSException {
        if (conn != null) {
            conn.setExceptionListener(listener);
        }
    }

    public void start()
        throws JMSException {
        if (conn != null) {
            conn.start();
        }
    }

    public void stop()
        throws JMSException {
        if (conn != null) {
            conn.stop();
        }
    }

    /**
     * Synchronized, so concurrent close calls reach the underlying connection one at a time.
     */
    public synchronized void close()
        throws JMSException {
        if (conn != null) {
            conn.close();
        }
    }

    public ConnectionConsumer createConnectionConsumer(
            Destination destination,
            String messageSelector,
            ServerSessionPool sessionPool,
            int maxMessages)
        throws JMSException {
        // Unlike the getters, consumer creation fails loudly when there is no underlying
        // connection.
        if (conn == null) {
             throw new JMSException("Managed Client Illegal State exception. Connection is null.");
        }
        return conn.createConnectionConsumer(destination, messageSelector, sessionPool, maxMessages); 
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
            String subscriptionName,
            String messageSelector,
            ServerSessionPool sessionPool,
            int maxMessages)
        throws JMSException {
        if (conn == null) {
             throw new JMSException("Managed Client Illegal State exception. Connection is null.");
        }
        return conn.createDurableConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages);
    }

    /**
     * The <code>getBrokerURL</code> method returns the broker URL to which this client is connected.
     *
     * @return The broker URL to which this client is connected.
     * <br>Will return null when there is no underlying connection.
     */
    public String getBrokerURL() {
        if (conn != null) {
            return conn.getBrokerURL();
        }
        return null;
    }

    /**
     * The <code>getStandbyBrokerReconnectURLs</code> returns the standby broker reconnect URLs
     * of the underlying connection.
     * @return The array of standby reconnect URLs, or null when there is no underlying connection.
     */
    public String[] getStandbyBrokerReconnectURLs() {
        if (conn != null) {
            return conn.getStandbyBrokerReconnectURLs();
        }
        return null;
    }

    /**
     * The <code>getBrokerReconnectURLs</code> method returns the list of broker URLs this client
     * can connect to.
     *
     * @return The array of reconnect URLs of the broker.
     * <br>Will return null when there is no underlying connection.
     */
    public String[] getBrokerReconnectURLs(){
        if (conn != null) {
            return conn.getBrokerReconnectURLs();
        }
        return null;
    }

    /**
     * The <code>getRoutingNodeName</code> method returns the name of the routing node
     * to which this client connected to.
     *
     * @return The logical name of the routing node.
     * <br>Will return null when there is no underlying connection.
     */
    public String getRoutingNodeName(){
        if (conn != null) {
            return conn.getRoutingNodeName();
        }
        return null;        
    }


    /**
     * The <code>getConnectionState</code> method returns the connection
     * state of this connection.
     * @return Returns an integer that represents the connection state,
     * or -1 when there is no underlying connection.
     */
    public int getConnectionState(){
        if (conn != null) {
            return conn.getConnectionState();
        }
        return -1;
    }

    /**
     * The <code>setConnectionStateChangeListener</code> method sets a listener
     * for the ConnectionState.
     *
     * @param listener The ConnectionState listener
     */
    public void setConnectionStateChangeListener(ConnectionStateChangeListener listener){
        if (conn != null) {
            conn.setConnectionStateChangeListener(listener);
        }
    }

    /**
     * The <code>isFaultTolerant</code> method returns whether or not the 
     * connection supports fault tolerance. @return True is the connection is fault tolerant
     * otherwise false.
     */
    public boolean isFaultTolerant(){
        if (conn != null) {
            return conn.isFaultTolerant();
        }
        return false;        
    }

    /**
     * The <code>isSecure</code> method returns whether or not the 
     * connection is secure.
     * @return True is the connection is secure otherwise false.
     */
    public boolean isSecure(){
        if (conn != null) {
            return conn.isSecure();
        }
        return false;
    }

    /**
     * The <code>getConnectionStateChangeListener</code> method gets the listener
     * for the ConnectionState.
     * @return the ConnectionStateListener
     */
    public ConnectionStateChangeListener getConnectionStateChangeListener(){
        if (conn != null) {
            return conn.getConnectionStateChangeListener();
        }
        return null;
    }

     /**
     * The <code>getConnectID</code> method returns the connect ID for this connection
     *
     * @return Connect ID.
     */
    public String getConnectID(){
        if (conn != null) {
            return conn.getConnectID();
        }
        return null;
    }

    /**
     * The <code>getUsername</code> method returns the user name for this connection
     * @return User Name, if any
     */
    public String getUsername(){
        if (conn != null) {
            return conn.getUsername();
        }
        return null;        
    }

    /**
     * The <code>setPingInterval</code> method sets the interval between
     * PING messages sent to the broker by the client.
     * 
     * @param interval the ping interval
     */
    public void setPingInterval(long interval){
        if (conn != null) {
            conn.setPingInterval(interval);
        }
    }

    /**
     * The <code>setRejectionListener</code> method sets the RejectionListener
     * of the underlying connection.
     *
     * @param listener
     */
    public void setRejectionListener(RejectionListener listener) throws JMSException {
        if (conn != null) {
            conn.setRejectionListener(listener);
        }
    }

    /**
     * The <code>hasUnfinishedChannel</code> method tests whether or not there is an unfinished
     * channel with the specified channelID.
     *
     * @param channelID a channel ID
     * @return true if there is an unfinished channel, false otherwise
     */
    public boolean hasUnfinishedChannel(String channelID) throws JMSException {
        if (conn != null) {
            return conn.hasUnfinishedChannel(channelID);
        }
        return false;
    }

    /**
     * The <code>hasUnfinishedChannels</code> method tests whether or not there are
     * any unfinished channels.
     *
     * @return true if there is at least one unfinished channel, false otherwise
     */
    public boolean hasUnfinishedChannels() throws JMSException {
        if (conn != null) {
            return conn.hasUnfinishedChannels();
        }
        return false;
    }

    /**
     * The <code>getChannel</code> method gets the unfinished Channel with the specified channelID.
     *
     * @param channelID a channel ID
     * @return the channel, or null when there is no underlying connection
     */
    public Channel getChannel(String channelID) throws JMSException, IOException {
        if (conn != null) {
            return conn.getChannel(channelID);
        }
        return null;
    }

    /**
     * The <code>getUnfinishedChannels</code> method gets the Enumeration of unfinished
     * Channels.
     *
     * @return an enumeration of unfinished channels
     */
    public Enumeration getUnfinishedChannels() throws IOException, JMSException {
        if (conn != null) {
            return conn.getUnfinishedChannels();
        }
        return null;
    }

    /**
     * The <code>getUnfinishedChannelIDs</code> method gets the Enumeration of the String channelIDs
     * of unfinished Channels.
     *
     * @return an enumeration of the String IDs of unfinished channels
     */
    public Enumeration getUnfinishedChannelIDs() throws IOException, JMSException {
        if (conn != null) {
            return conn.getUnfinishedChannelIDs();
        }
        return null;
    }

    /**
     * conn is private and only the public constructor sets it. An object built this way keeps conn
     * null for life, so every delegating method takes its fallback path.
     */
    protected Connection() {
    }

    /**
     * connection must be a jclient Connection, or the cast throws ClassCastException. id becomes
     * the connection name, which is kept apart from getConnectID.
     */
    public Connection(javax.jms.Connection connection, String id) { 
        ConnectionName = id;
        conn = (progress.message.jclient.Connection) connection;
    }

    protected void setConnectionName(String name) {
        ConnectionName = name;
    }

    public String getConnectionName() {
        return ConnectionName;
    }    

    /**
     * createSession reads this on every call to decide whether the underlying session is
     * transacted.
     */
    public void setAdaptivePacing(boolean val) {
        ENABLE_ADAPTIVE_PACING = val;
    }

    public boolean getAdaptivePacing() {
        return ENABLE_ADAPTIVE_PACING;
    }

    /**
     * Stored as given. MessageConsumer compares its count to the batch size with ==, so a value of
     * 0 or below never triggers a batch commit there.
     */
    public void setAdaptivePacingBatchSize(int val) {
        ADAPTIVE_PACING_BATCH_SIZE = val;
    }

    public int getAdaptivePacingBatchSize() {
        return ADAPTIVE_PACING_BATCH_SIZE;
    }   

    public void setAdaptivePacingTimer(int val) {
        ADAPTIVE_PACING_TIMER = val;
    }

    public int getAdaptivePacingTimer() {
        return ADAPTIVE_PACING_TIMER;
    }

}
