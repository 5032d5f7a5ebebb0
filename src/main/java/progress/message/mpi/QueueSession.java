/*
 * Wraps a jclient queue session and creates receivers and senders in managed wrappers while
 * keeping pacing rules. With adaptive pacing on, receivers are refused and each sender is recorded
 * in the session's producer list, which close and the PacerThread use. Flags record whether a
 * sender or receiver has been made, and under pacing a sender is refused once a receiver exists.
 */
package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Queue;

public class QueueSession extends Session implements progress.message.jclient.mp.QueueSession
{
	private progress.message.jclient.QueueSession session = null;
	
	private String SessionID;	
	
	/**
	 * Each flag is set when the first sender or receiver is created and is never cleared in this
	 * class.
	 */
	private boolean HAS_SENDER = false;
	private boolean HAS_RECEIVER = false;
	
	QueueSession(javax.jms.Session session, QueueConnection connection, String SessionID, String sessionName)
	{
		super(session, connection, SessionID, sessionName);
		
		this.SessionID = SessionID;
		this.session = (progress.message.jclient.QueueSession) session;
	}
	
	
	public javax.jms.QueueReceiver createReceiver(Queue queue) throws JMSException
	{
		QueueReceiver receiver = null;
		
		// Every receiver gets this same fixed id.
		String ReceiverID = "UNMANAGED/QueueReceiverId:default";

		if (session == null)
		{
			throw new JMSException("Managed Client Illegal State exception. Queue Session is closed or null.");
		}
		
		// Checked before the jclient receiver is made, so a refused call creates nothing.
		if (this.getAdaptivePacing())
		{
			throw new JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");
		}
		
		receiver = new QueueReceiver(session.createReceiver(queue), ReceiverID, this);
		
		if (this.getAdaptivePacing())
			this.consumerList.add(receiver);
		
		HAS_RECEIVER = true;
		
		return receiver;
	}
	
	
	public javax.jms.QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException
	{
		QueueReceiver receiver = null;
		
		String ReceiverID = "UNMANAGED/QueueReceiverId:default";

		if (session == null)
		{
			throw new JMSException("Managed Client Illegal State exception. Queue Session is closed or null.");
		}
		
		if (getAdaptivePacing())
		{
			throw new JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");			
		}
		
		receiver = new QueueReceiver(session.createReceiver(queue, messageSelector), ReceiverID, this);
		
		if (this.getAdaptivePacing())
			this.consumerList.add(receiver);
		
		HAS_RECEIVER = true;
		
		return receiver;
	}


	public javax.jms.QueueSender createSender(Queue queue) throws JMSException
	{
		QueueSender sender = null;
		
		String SenderID = "UNMANAGED/QueueSenderId:default";
	
		if (session == null)
		{
			throw new JMSException("Managed Client Illegal State exception. Queue Session is closed or null.");
		}
	
		if (getAdaptivePacing())
		{
			// Under pacing, a session that already has a receiver cannot add a sender.
			if (HAS_RECEIVER == true)
				throw new JMSException("Managed Client Adaptive Pacing session exception. Queue Session already has a Receiver defined.  Mixed mode sessions not supported.");
		}
	
		sender = new QueueSender(session.createSender(queue), SenderID, this);
		
		// Being on this list is what lets PacerThread commit producers on a timer flush and lets
		// close remove the sender again.
		if (getAdaptivePacing())
			this.producerList.add(sender);
		
		HAS_SENDER = true;
		
		return sender;
	}

}
