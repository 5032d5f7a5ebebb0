/*
 * Makes the paced producer work with queues. Its sends go through the same wrapped object cast to
 * a queue sender and follow the parent's pattern of counting, sending and checking for a full
 * batch, all under the session lock.
 */
package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

public class QueueSender extends MessageProducer implements progress.message.jclient.mp.QueueSender
{

	/**
	 * Same object as the parent's wrapped producer; a producer that is not a queue sender fails
	 * the cast in the constructor.
	 */
	private javax.jms.QueueSender sender = null;
	private String SenderID;
	/**
	 * Kept here because the parent's session field is private; it is the same session the parent
	 * and the pacer lock.
	 */
	private Session session = null;
	
	QueueSender(javax.jms.MessageProducer producer, String SenderID, Session session)
	{
		super(producer, SenderID, session);
		
		this.SenderID = SenderID;
		this.sender = (javax.jms.QueueSender) producer;
		this.session = session;
	}
	
	public Queue getQueue() throws JMSException
	{
		if (sender == null)
			return null;
	
		return sender.getQueue();
	}


	public void send(Message message) throws JMSException
	{
		if (sender == null) return;
		
		// Holding the session's lock keeps the count, the send and the batch check together, so a
		// timer flush cannot run between them.
		synchronized(session)
		{
			if (this.isAdaptivePacing())
				pacer.setInWaitMessageCount(pacer.getInWaitMessageCount()+1);

			sender.send(message);

			sendCount++;
			
			if (this.isAdaptivePacing())
				sendBatch();
		}	
	}
	
	
	public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
	{
		if (sender == null) return;
	
		synchronized(session)
		{
			if (this.isAdaptivePacing())
				pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);

			sender.send(message, deliveryMode, priority, timeToLive);
			
			sendCount++;
			
			if (this.isAdaptivePacing())
				sendBatch();
		}
	}


	public void send(Queue queue, Message message) throws JMSException
	{
		if (sender == null) return;
	
		synchronized(session)
		{
			if (this.isAdaptivePacing())
				pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);

			sender.send(queue, message);

			sendCount++;
			
			if (this.isAdaptivePacing())
				sendBatch();
		}
	}
	
	
	public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
	{
		if (sender == null) return;

		synchronized(session)
		{
			if (this.isAdaptivePacing())
				pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);

			sender.send(queue, message, deliveryMode, priority, timeToLive);
		
			sendCount++;
			
			if (this.isAdaptivePacing())
				sendBatch();
		}
	}

}
