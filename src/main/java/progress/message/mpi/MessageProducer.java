/*
 * Wraps a JMS message producer so that, when its session has adaptive pacing on, sends are
 * committed in batches on the session's transaction. Every send holds the session's monitor,
 * raises the pacer's in-wait count, forwards to the wrapped producer and then checks whether the
 * batch is full. A full batch commits, resets the count and tells the pacer to skip its next timed
 * flush. The PacerThread started in the constructor commits partial batches when its timer runs
 * out. Close stops that thread, commits what is left and drops this producer from the session's
 * producer list.
 */
package progress.message.mpi;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

public class MessageProducer implements progress.message.jclient.mp.MessageProducer
{

	/**
	 * Its monitor guards every send, commit and count update, and it is also the object the
	 * PacerThread waits on.
	 */
	private Session session = null;
	/**
	 * When this is null, every setter and send returns at once and getters return 0, false or
	 * null.
	 */
	private javax.jms.MessageProducer producer = null;
	private String ProducerID;
	
	protected PacerThread pacer = null;
	
	/**
	 * Counts every message passed to the wrapped producer, with or without pacing; batchCount
	 * counts only full-batch commits made by sendBatch.
	 */
	protected long sendCount = 0;
	protected long batchCount = 0;
	
	/**
	 * Copied from the session once, in the constructor, and only when pacing is on; otherwise both
	 * stay 0.
	 */
	private int batchSize = 0;
	private int timer = 0;

	MessageProducer(javax.jms.MessageProducer producer, String ProducerID, Session session)
	{
		this.ProducerID = ProducerID;
		this.producer = producer;
	
		this.session = session;
		// Pacing is read once here to decide whether a pacer exists, and later calls re-read it
		// through isAdaptivePacing, which relies on pacer being non-null whenever pacing reads
		// true.
		if (this.session.getAdaptivePacing())
		{
			batchSize = this.session.getAdaptivePacingBatchSize();
			timer = this.session.getAdaptivePacingTimer();
			// Each producer gets its own pacer thread and in-wait count, but all of them lock the
			// same session.
			this.pacer = new PacerThread(this.session);
			this.pacer.start();
		}			
	}

	public void setDisableMessageID(boolean value) throws JMSException
	{
		if (producer == null)
			return;

		producer.setDisableMessageID(value);
	}

	public boolean getDisableMessageID() throws JMSException
	{
		if (producer == null)
			return false;

		return producer.getDisableMessageID();
	}

	public void setDisableMessageTimestamp(boolean value) throws JMSException
	{
		if (producer == null)
			return;

		producer.setDisableMessageTimestamp(value);
	}

	public boolean getDisableMessageTimestamp() throws JMSException
	{
		if (producer == null)
			return false;
		
		return producer.getDisableMessageTimestamp();
	}

	public void setDeliveryMode(int deliveryMode) throws JMSException
	{
		if (producer == null)
			return;

		producer.setDeliveryMode(deliveryMode);
	}

	public int getDeliveryMode() throws JMSException
	{
		if (producer == null)
			return 0;

		return producer.getDeliveryMode();
	}

	public void setPriority(int defaultPriority) throws JMSException
	{
		if (producer == null)
			return;

		producer.setPriority(defaultPriority);
	}

	public int getPriority() throws JMSException
	{
		if (producer != null)
			return producer.getPriority();
	
		return 0;
	}

	public void setTimeToLive(long timeToLive) throws JMSException
	{
		if (producer == null)
			return;
		
		producer.setTimeToLive(timeToLive);
	}
	
	public long getTimeToLive() throws JMSException
	{
		if (producer != null)
			return producer.getTimeToLive();
		
		return 0;
	}
	
	public Destination getDestination() throws JMSException
	{
		if (producer != null)
			return producer.getDestination();
		
		return null;
	}

	public void close() throws JMSException
	{		
		if (producer != null)
		{
			synchronized(session)
			{
				// A failing commit still closes and unregisters the producer.
				try
				{
					// Close marks the pacer stopped and wakes it; the commit then covers the
					// messages of a partly filled batch.
					if (isAdaptivePacing())
					{
						pacer.close(); // set close
						session.producerCommit();  
					}
				}
				finally
				{
					producer.close();
					
					if (isAdaptivePacing())
					{
						// Takes this producer off the list the pacer thread checks before
						// committing producers.
						session.producerList.remove(this);
					}
				}
			}
		}			
	}

	
	public void send(Message message) throws JMSException
	{
		if (producer == null) return;
		
		synchronized(session)
		{
			// The count is raised before the send, so the check in sendBatch already includes this
			// message.
			if (this.isAdaptivePacing())
				pacer.setInWaitMessageCount(pacer.getInWaitMessageCount()+1);

			producer.send(message);

			sendCount++;	
			if (this.isAdaptivePacing())
				sendBatch();
		}
	}


	public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
	{
		if (producer == null) return;
	
		synchronized(session)
		{
			if (this.isAdaptivePacing())
				pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);

			producer.send(message, deliveryMode, priority, timeToLive);
			
			sendCount++;	
			if (this.isAdaptivePacing())
				sendBatch();
		}
	}

	
	public void send(Destination destination, Message message) throws JMSException
	{
		if (producer == null) return;

		synchronized(session)
		{
			if (isAdaptivePacing())
				pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
	
			producer.send(destination, message);
		
			sendCount++;
			if (isAdaptivePacing())
				sendBatch();
		}
	}


	public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
	{
		if (producer == null) return;

		synchronized(session)
		{
			if (this.isAdaptivePacing())
				pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
		
			producer.send(destination, message, deliveryMode, priority, timeToLive);
		
			sendCount++;
			if (this.isAdaptivePacing())
				sendBatch();
		}
	}

	
	protected void sendBatch() throws JMSException
	{
	 	// Fires only on exact equality. With batch size 3, three sends raise the count to 1, 2 and
	 	// 3, and the third commits and resets it to 0. A batch size of 0 never matches, because
	 	// the count is at least 1 here.
	 	if (pacer.getInWaitMessageCount() == this.getAdaptivePaceBatchSize())
		{
			// The caller already holds this monitor, so this only nests the lock.
			synchronized(session)
			{
				try
				{
					pacer.setInWaitMessageCount(0);
					session.producerCommit();
					// The notifyAll below wakes the pacer, which sees the skip flag, clears it and
					// waits a full interval again instead of flushing right after this commit.
					setSendSkip();
					
					session.notifyAll();

					batchCount++;
				}
				catch(JMSException jmse)
				{
					// A failed commit reaches the sender as a new exception whose linked exception
					// carries only the original message text.
					this.throwPacingException(jmse.getMessage());
				}
			}
		}
	}

	
	private void throwPacingException(String msg) throws JMSException
	{
		JMSException jmse;
		
		// The message names the kind of session; a session matching neither interface gets the
		// generic wording.
		if (session instanceof progress.message.jclient.mp.TopicSession)
			jmse = new JMSException("Topic Publisher pacing protocol exception (see Linked Exception for root cause).");
		else if (session instanceof progress.message.jclient.mp.QueueSession)
			jmse = new JMSException("Queue Sender pacing protocol exception (see Linked Exception for root cause).");
		else
			jmse = new JMSException("Message Producer pacing protocol exception (see Linked Exception for root cause).");

		jmse.setLinkedException(new JMSException(msg));
		throw jmse;
	}


	public boolean isAdaptivePacing()
	{
		return session.getAdaptivePacing();
	}	
	
	
	protected void setSendSkip()
	{
		pacer.setSendSkip(true);
	}
	
	
	
	public int getAdaptivePaceBatchSize()
	{
		return this.batchSize;
	}
	
	
	public int getAdaptivePaceTimer()
	{
		return this.timer;
	}
	
	
	public long getMessageCount()
	{
		return this.sendCount;
	}
	

	public int getInWaitMessageCount()
	{
		// Without pacing there is no pacer, so 0 is reported.
		return (pacer == null) ? 0 : pacer.getInWaitMessageCount();
	}


	/**
	 * Reports full-batch commits, timer-driven commits and total messages sent; without pacing there
	 * is no pacer and no timer flush.
	 */
	public String getAdaptivePaceStatistics()
	{
		return 
		  "Batch Send[" + batchCount + "], " +
		  "Timer Flush[" + ((pacer == null) ? 0 : pacer.tFlushCount) + "], " +
		  "Message Count[" + this.sendCount + "]";
	}
		
	
}
