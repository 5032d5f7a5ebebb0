package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * Queue receiver with the receive and commit steps of MessageConsumer.
 */
public class QueueReceiver extends MessageConsumer implements javax.jms.QueueReceiver
{
	private javax.jms.QueueReceiver receiver = null;

	QueueReceiver(javax.jms.MessageConsumer consumer, String ReceiverID, Session session)
	{
		super(consumer, ReceiverID, session);

		// Fails with ClassCastException if the consumer is not a QueueReceiver.
		this.receiver = (javax.jms.QueueReceiver) consumer;
	}

	public Queue getQueue() throws JMSException
	{
		if (receiver == null)
			return null;

		return receiver.getQueue();
	}
}
