package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Topic session wrapper. Under adaptive pacing its publishers and subscribers are registered with
 * the session, so sends and receives are committed in batches.
 */
public class TopicSession extends Session implements progress.message.jclient.mp.TopicSession
{
	private javax.jms.TopicSession session = null;

	TopicSession(javax.jms.Session session, TopicConnection connection, String SessionID, String sessionName)
	{
		super(session, connection, SessionID, sessionName);

		this.session = (javax.jms.TopicSession) session;
	}

	public javax.jms.TopicSubscriber createSubscriber(Topic topic) throws JMSException
	{
		return (TopicSubscriber) addConsumer(new TopicSubscriber(session.createSubscriber(topic), "UNMANAGED/TopicSubscriberId:default", this));
	}

	public javax.jms.TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal) throws JMSException
	{
		return (TopicSubscriber) addConsumer(new TopicSubscriber(session.createSubscriber(topic, messageSelector, noLocal), "UNMANAGED/TopicSubscriberId:default", this));
	}

	public javax.jms.TopicPublisher createPublisher(Topic topic) throws JMSException
	{
		TopicPublisher publisher = new TopicPublisher(session.createPublisher(topic), "UNMANAGED/TopicPublisherId:default", this);

		// Only pacing publishers are registered, as QueueSession does for senders.
		if (getAdaptivePacing())
			this.producerList.add(publisher);

		return publisher;
	}
}
