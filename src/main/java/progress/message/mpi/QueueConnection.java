/*
 * Creates queue sessions over a jclient queue connection and wraps each one in QueueSession with a
 * fixed default id and a name built from the caller's name and the session label.
 */
package progress.message.mpi;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSessionPool;

public class QueueConnection extends Connection implements progress.message.jclient.mp.QueueConnection
{

	private progress.message.jclient.QueueConnection conn = null;
	private String ConnectionName;

	public QueueConnection(javax.jms.QueueConnection connection, String ConnectionName)
	{
		super(connection, ConnectionName);

		this.setConnectionName(ConnectionName);
		// The cast throws ClassCastException if the connection is not a jclient queue connection.
		this.conn = (progress.message.jclient.QueueConnection) connection;
	}


	public javax.jms.QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException
	{
		return createQueueSession(transacted, acknowledgeMode, null);
	}
	
	public javax.jms.QueueSession createQueueSession(boolean transacted, int acknowledgeMode, String sessionName) throws JMSException
	{
		javax.jms.QueueSession Qsession = null;

		// Every session created here gets this same id.
		String SessionId = "UNMANAGED/SessionID:default";

		if (conn == null)
		{
			throw new JMSException("Managed Client Illegal State exception. Connection is null.");
		}
		String sName = null;
		// A null name gives just the label; a name such as "orders" gives "orders" followed by the
		// label.
		if (sessionName == null) 
		{
			sName = MP_SESSION_LABEL;
		}
		else 
		{
			sName = sessionName + MP_SESSION_LABEL;
		}
		if (getAdaptivePacing())
		{		
			// Refused because pacing commits the session's transaction on its own schedule, which
			// leaves the caller no transaction of its own.
			if (transacted == true)
				throw new JMSException("Adaptive Pacing session creation exception. Session may not be transacted.");
	
			// adaptive pacing commits in batches, so the underlying session is always transacted
			Qsession = new QueueSession(conn.createQueueSession(true, acknowledgeMode, sName), this, SessionId, sessionName);
		}
		else
		{
			Qsession = new QueueSession(conn.createQueueSession(transacted, acknowledgeMode, sName), this, SessionId, sessionName);
		}
		
		return Qsession;
	}



	public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector,
	            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		 // The consumer is returned as the connection built it, with no managed wrapper and no
		 // pacing.
		 return conn.createConnectionConsumer(queue, messageSelector, sessionPool, maxMessages);
	}

}
