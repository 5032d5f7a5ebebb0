/*
 * Wraps a vendor topic connection so that its topic sessions honour adaptive pacing. The
 * two-argument createTopicSession passes a null name to the three-argument form, which checks the
 * wrapped connection, refuses a transacted request while pacing is on, and builds a TopicSession
 * around a wrapped session that is transacted whenever pacing is on. Connection consumers go
 * straight to the wrapped connection and are not paced.
 */
package progress.message.mpi;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

/**
 * Topic connection that wraps a progress.message.jclient.TopicConnection. The created sessions
 * honour adaptive pacing.
 */
public class TopicConnection extends Connection implements progress.message.jclient.mp.TopicConnection
{

	private progress.message.jclient.TopicConnection conn = null;

	public TopicConnection(javax.jms.TopicConnection connection, String ConnectionName)
	{
		super(connection, ConnectionName);

		// The cast throws ClassCastException if the connection is not the vendor TopicConnection.
		this.conn = (progress.message.jclient.TopicConnection) connection;
	}

	public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException
	{
		return createTopicSession(transacted, acknowledgeMode, null);
	}

	/**
	 * As QueueConnection.createQueueSession: under pacing a transacted request is refused and the
	 * wrapped session is always transacted.
	 */
	public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode, String sessionName) throws JMSException
	{
		if (conn == null)
			throw new JMSException("Managed Client Illegal State exception. Connection is null.");

		if (getAdaptivePacing() && transacted)
			throw new JMSException("Adaptive Pacing session creation exception. Session may not be transacted.");

		String sName = ((sessionName == null) ? "" : sessionName) + MP_SESSION_LABEL;
		// Pacing forces the wrapped session to be transacted so that its work can be committed in
		// batches. With a null name, the label is MP_SESSION_LABEL appended to an empty string.
		return new TopicSession(conn.createTopicSession(transacted || getAdaptivePacing(), acknowledgeMode, sName), this, "UNMANAGED/SessionID:default", sessionName);
	}

	public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector,
	            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		 return conn.createConnectionConsumer(topic, messageSelector, sessionPool, maxMessages);
	}
}
