package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Topic subscriber with the receive and commit steps of MessageConsumer, so it takes part in
 * adaptive pacing.
 */
public class TopicSubscriber extends MessageConsumer implements javax.jms.TopicSubscriber
{
	private javax.jms.TopicSubscriber subscriber = null;

	TopicSubscriber(javax.jms.MessageConsumer consumer, String SubscriberID, Session session)
	{
		super(consumer, SubscriberID, session);

		// Fails with ClassCastException if the consumer is not a TopicSubscriber.
		this.subscriber = (javax.jms.TopicSubscriber) consumer;
	}

	public Topic getTopic() throws JMSException
	{
		if (subscriber == null)
			return null;

		return subscriber.getTopic();
	}

	public boolean getNoLocal() throws JMSException
	{
		if (subscriber == null)
			return false;

		return subscriber.getNoLocal();
	}
}
