package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;

/**
 * Topic publisher. Publishing takes the same count, send and batch steps as sending, under the
 * session lock shared with the pacer.
 */
public class TopicPublisher extends MessageProducer implements javax.jms.TopicPublisher
{
	private javax.jms.TopicPublisher publisher = null;

	TopicPublisher(javax.jms.MessageProducer producer, String PublisherID, Session session)
	{
		super(producer, PublisherID, session);

		// Fails with ClassCastException if the producer is not a TopicPublisher.
		this.publisher = (javax.jms.TopicPublisher) producer;
	}

	public Topic getTopic() throws JMSException
	{
		if (publisher == null)
			return null;

		return publisher.getTopic();
	}

	public void publish(Message message) throws JMSException
	{
		send(message);
	}

	public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
	{
		send(message, deliveryMode, priority, timeToLive);
	}

	public void publish(Topic topic, Message message) throws JMSException
	{
		send(topic, message);
	}

	public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
	{
		send(topic, message, deliveryMode, priority, timeToLive);
	}
}
