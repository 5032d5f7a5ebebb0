/*
 * Wraps a jclient session and forwards the plain JMS calls to it. When the connection has adaptive
 * pacing on, it also registers the producers and consumers it creates. Pacing settings are read
 * from the owning Connection on every call, so whether something is registered depends on the
 * connection's setting when it is created. The pacers' two commit hooks and the public commit all
 * act on the same wrapped session. close shuts the registered consumers first, then the registered
 * producers, then the wrapped session.
 */
package progress.message.mpi;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;

/**
 * Wraps a jclient session of a Connection. Under adaptive pacing the wrapped session is
 * transacted, and the producers and consumers created here are kept in producerList and
 * consumerList, which the pacer threads read to decide what to commit.
 */
public class Session implements javax.jms.Session {

    /**
     * The session that does the work. Under pacing it is transacted, so sends and receives through
     * it stay uncommitted until one of the commit methods runs.
     */
    private javax.jms.Session session = null;
    private Connection connection = null;

    /**
     * Vector synchronizes each call, so pacer threads can read these lists while this session adds
     * to them. The lists are package-private because TopicSession adds its publishers to
     * producerList directly.
     */
    List consumerList = new Vector();
    List producerList = new Vector();

    /**
     * The session ID and name are already on the wrapped session's label; nothing here reads them.
     */
    Session(javax.jms.Session session, Connection connection, String SessionID, String sessionName) {
        this.session = session;
        this.connection = connection;
    }

    /**
     * Read from the connection each time; the session keeps no copy of any pacing setting.
     */
    public boolean getAdaptivePacing() {
        return connection.getAdaptivePacing();
    }

    public int getAdaptivePacingBatchSize() {
        return connection.getAdaptivePacingBatchSize();
    }

    public int getAdaptivePacingTimer() {
        return connection.getAdaptivePacingTimer();
    }

    /**
     * Commits what the consumers received. Consumers and producers share the wrapped session, so
     * either commit covers both.
     */
    void consumerCommit() throws JMSException {
        session.commit();
    }

    void producerCommit() throws JMSException {
        session.commit();
    }

    public javax.jms.MessageProducer createProducer(Destination destination) throws JMSException {
        // Producers created while pacing is off are not listed, so close leaves them to the
        // wrapped session's close.
        MessageProducer producer = new MessageProducer(session.createProducer(destination), "UNMANAGED/MessageProducerId:default", this);
        if (getAdaptivePacing())
            producerList.add(producer);
        return producer;
    }

    public javax.jms.MessageConsumer createConsumer(Destination destination) throws JMSException {
        // All three consumer forms go through addConsumer, so pacing registration works the same
        // way for each.
        return addConsumer(new MessageConsumer(session.createConsumer(destination), "UNMANAGED/MessageConsumerId:default", this));
    }

    public javax.jms.MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
        return addConsumer(new MessageConsumer(session.createConsumer(destination, messageSelector), "UNMANAGED/MessageConsumerId:default", this));
    }

    public javax.jms.MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException {
        return addConsumer(new MessageConsumer(session.createConsumer(destination, messageSelector, noLocal), "UNMANAGED/MessageConsumerId:default", this));
    }

    public javax.jms.TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
        // addConsumer returns its argument, so the cast back to TopicSubscriber always holds.
        return (TopicSubscriber) addConsumer(new TopicSubscriber(session.createDurableSubscriber(topic, name), "UNMANAGED/TopicSubscriberId:default", this));
    }

    public javax.jms.TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
        return (TopicSubscriber) addConsumer(new TopicSubscriber(session.createDurableSubscriber(topic, name, messageSelector, noLocal), "UNMANAGED/TopicSubscriberId:default", this));
    }

    /**
     * Only pacing consumers are registered, as QueueSession does for senders.
     */
    MessageConsumer addConsumer(MessageConsumer consumer) {
        // Checked once, at creation: a consumer created before pacing was switched on is never
        // added later.
        if (getAdaptivePacing())
            consumerList.add(consumer);
        return consumer;
    }

    /**
     * Closes what this session created, which commits their last batch and stops their pacer
     * threads, then the wrapped session.
     */
    public void close() throws JMSException {
        // Loops over a snapshot of each list, so changes to a list during the loop cannot disturb
        // it. Consumers and producers close before the session because their last commits run
        // through the wrapped session.
        Object[] consumers = consumerList.toArray();
        for (int i = 0; i < consumers.length; i++) {
            ((MessageConsumer) consumers[i]).close();
        }
        Object[] producers = producerList.toArray();
        for (int i = 0; i < producers.length; i++) {
            ((MessageProducer) producers[i]).close();
        }
        session.close();
    }

    public BytesMessage createBytesMessage() throws JMSException {
        return session.createBytesMessage();
    }

    public MapMessage createMapMessage() throws JMSException {
        return session.createMapMessage();
    }

    public javax.jms.Message createMessage() throws JMSException {
        return session.createMessage();
    }

    public ObjectMessage createObjectMessage() throws JMSException {
        return session.createObjectMessage();
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
        return session.createObjectMessage(object);
    }

    public StreamMessage createStreamMessage() throws JMSException {
        return session.createStreamMessage();
    }

    public TextMessage createTextMessage() throws JMSException {
        return session.createTextMessage();
    }

    public TextMessage createTextMessage(String text) throws JMSException {
        return session.createTextMessage(text);
    }

    /**
     * Reports the wrapped session's mode, which under pacing is transacted even when the caller
     * asked for a non-transacted session.
     */
    public boolean getTransacted() throws JMSException {
        return session.getTransacted();
    }

    public int getAcknowledgeMode() throws JMSException {
        return session.getAcknowledgeMode();
    }

    /**
     * Commits the wrapped session as a whole, including any sends and receives a pacer has not yet
     * committed.
     */
    public void commit() throws JMSException {
        session.commit();
    }

    public void rollback() throws JMSException {
        session.rollback();
    }

    public void recover() throws JMSException {
        session.recover();
    }

    public javax.jms.MessageListener getMessageListener() throws JMSException {
        return session.getMessageListener();
    }

    public void setMessageListener(javax.jms.MessageListener listener) throws JMSException {
        session.setMessageListener(listener);
    }

    public void run() {
        session.run();
    }

    public Queue createQueue(String queueName) throws JMSException {
        return session.createQueue(queueName);
    }

    public Topic createTopic(String topicName) throws JMSException {
        return session.createTopic(topicName);
    }

    /**
     * Browsers and temporary destinations come straight from the wrapped session and play no part
     * in pacing.
     */
    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        return session.createBrowser(queue);
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
        return session.createBrowser(queue, messageSelector);
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException {
        return session.createTemporaryQueue();
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        return session.createTemporaryTopic();
    }

    public void unsubscribe(String name) throws JMSException {
        session.unsubscribe(name);
    }
}
