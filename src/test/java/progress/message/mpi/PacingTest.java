package progress.message.mpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.TextMessage;
import javax.naming.spi.NamingManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import progress.message.jclient.mp.ConnectionFactory;
import progress.message.jclient.mp.QueueConnectionFactory;
import progress.message.jclient.mp.TopicConnectionFactory;

/**
 * The adaptive pacing jobs, run through the mp factories on the in-process broker.
 */
public class PacingTest {

    private static final String URL = "vm://localhost?broker.persistent=false";

    /** A pacer or consumer that never wakes fails its test instead of hanging the build. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private final List<javax.jms.Connection> connections = new ArrayList<javax.jms.Connection>();

    @After
    public void closeConnections() throws Exception {
        for (javax.jms.Connection c : connections) {
            c.close();
        }
    }

    private <C extends javax.jms.Connection> C track(C c) {
        connections.add(c);
        return c;
    }

    private static <F extends ConnectionFactory> F paced(F factory, int batchSize, int timer) {
        factory.setAdaptivePacing(Boolean.TRUE);
        factory.setAdaptivePacingBatchSize(Integer.valueOf(batchSize));
        factory.setAdaptivePacingTimer(Integer.valueOf(timer));
        return factory;
    }

    /** A plain session on a connection of its own, started. */
    private javax.jms.Session plainSession() throws Exception {
        javax.jms.Connection c = track(new progress.message.jclient.ConnectionFactory(URL).createConnection(null, null));
        c.start();
        return c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
    }

    private static String text(Message m) throws JMSException {
        assertNotNull("message expected", m);
        return ((TextMessage) m).getText();
    }

    // ---- connections from the three factories

    @Test
    public void factoriesPassBrokerSettingsAndCopyPacingIntoConnections() throws Exception {
        ConnectionFactory[] factories = {
            new ConnectionFactory(URL), new QueueConnectionFactory(URL), new TopicConnectionFactory(URL) };
        for (int i = 0; i < factories.length; i++) {
            ConnectionFactory f = paced(factories[i], 4, 250);
            f.setClientID("factories-" + i);
            f.setPrefetchCount(5);
            javax.jms.Connection c = track(
                (f instanceof QueueConnectionFactory) ? ((QueueConnectionFactory) f).createQueueConnection()
                : (f instanceof TopicConnectionFactory) ? ((TopicConnectionFactory) f).createTopicConnection()
                : f.createConnection());
            f.setAdaptivePacingBatchSize(Integer.valueOf(9));

            progress.message.jclient.mp.Connection mp = (progress.message.jclient.mp.Connection) c;
            assertTrue(mp.getAdaptivePacing());
            assertEquals(4, mp.getAdaptivePacingBatchSize());
            assertEquals(250, mp.getAdaptivePacingTimer());
            assertEquals("factories-" + i, c.getClientID());
            assertEquals(URL, mp.getBrokerURL());
            javax.jms.Session s = c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = (MessageConsumer) s.createConsumer(s.createQueue("factories"));
            assertEquals(5, consumer.getPrefetchCount());
            s.close();
        }
    }

    // ---- paced sending

    @Test
    public void pacedQueueSenderCommitsEachFullBatchAndTheRestOnClose() throws Exception {
        javax.jms.QueueConnection qc = track(paced(new QueueConnectionFactory(), 3, 5000).createQueueConnection());
        javax.jms.QueueSession qs = qc.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        assertTrue(qs.getTransacted());
        Queue queue = qs.createQueue("pacedSend");
        QueueSender sender = qs.createSender(queue);
        javax.jms.MessageConsumer plain = plainSession().createConsumer(queue);

        sender.send(qs.createTextMessage("1"));
        sender.send(qs.createTextMessage("2"));
        assertNull(plain.receive(300));
        sender.send(qs.createTextMessage("3"));
        assertEquals("1", text(plain.receive(2000)));
        assertEquals("2", text(plain.receive(2000)));
        assertEquals("3", text(plain.receive(2000)));

        sender.send(qs.createTextMessage("4"));
        assertNull(plain.receive(300));
        sender.close();
        assertEquals("4", text(plain.receive(2000)));
        assertEquals("Batch Send[1], Timer Flush[0], Message Count[4]",
            ((progress.message.jclient.mp.QueueSender) sender).getAdaptivePaceStatistics());
    }

    @Test
    public void pacerThreadCommitsPartialBatchAfterTimer() throws Exception {
        javax.jms.Connection c = track(paced(new ConnectionFactory(), 10, 200).createConnection());
        javax.jms.Session s = c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        javax.jms.MessageProducer producer = s.createProducer(s.createQueue("pacedSendTimer"));
        javax.jms.MessageConsumer plain = plainSession().createConsumer(s.createQueue("pacedSendTimer"));

        producer.send(s.createTextMessage("alone"));
        assertEquals("alone", text(plain.receive(3000)));
        // the pacer counts the flush just after its commit
        synchronized (s) {
            assertTrue(((MessageProducer) producer).getAdaptivePaceStatistics().contains("Timer Flush[1]"));
        }
        s.close();
    }

    @Test
    public void pacedTopicPublisherAndSubscriberCommitInBatches() throws Exception {
        TopicConnectionFactory f = paced(new TopicConnectionFactory(), 2, 5000);
        javax.jms.TopicConnection subscriberConnection = track(f.createTopicConnection());
        javax.jms.TopicSession subscriberSession = subscriberConnection.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        javax.jms.TopicSubscriber subscriber = subscriberSession.createSubscriber(subscriberSession.createTopic("pacedTopic"));
        final AtomicInteger received = new AtomicInteger();
        subscriber.setMessageListener(new javax.jms.MessageListener() {
            public void onMessage(Message m) {
                received.incrementAndGet();
            }
        });
        subscriberConnection.start();

        javax.jms.TopicSession ps = track(f.createTopicConnection()).createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        javax.jms.TopicPublisher publisher = ps.createPublisher(ps.createTopic("pacedTopic"));
        for (int i = 0; i < 3; i++) {
            publisher.publish(ps.createTextMessage("t" + i));
        }
        Thread.sleep(500);
        assertEquals(2, received.get());
        ps.close();
        long end = System.currentTimeMillis() + 3000;
        while (received.get() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(3, received.get());
        assertEquals("Batch Send[1], Timer Flush[0], Message Count[3]",
            ((progress.message.jclient.mp.MessageProducer) publisher).getAdaptivePaceStatistics());
        assertTrue(((progress.message.jclient.mp.MessageConsumer) subscriber).getAdaptivePaceStatistics()
            .startsWith("Batch Receive[1], Timer Flush[0]"));
        subscriber.setMessageListener(null);
        assertNull(subscriber.getMessageListener());
        subscriberSession.close();
    }

    // ---- paced receiving

    @Test
    public void pacedConsumerCommitsOnlyFullBatchesOfReceives() throws Exception {
        javax.jms.Session plain = plainSession();
        Queue queue = plain.createQueue("pacedReceive");
        javax.jms.MessageProducer producer = plain.createProducer(queue);
        for (int i = 1; i <= 3; i++) {
            producer.send(plain.createTextMessage(String.valueOf(i)));
        }
        // a timer of 0 never flushes, so only the batch of two is committed
        javax.jms.Connection paced = paced(new ConnectionFactory(), 2, 0).createConnection();
        paced.start();
        javax.jms.Session s = paced.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        javax.jms.MessageConsumer consumer = s.createConsumer(queue);
        assertEquals("1", text(consumer.receive(2000)));
        assertEquals("2", text(consumer.receive(2000)));
        assertEquals("3", text(consumer.receive(2000)));

        // the connection goes away without closing its session: the uncommitted receive comes back
        paced.close();
        javax.jms.MessageConsumer again = plain.createConsumer(queue);
        assertEquals("3", text(again.receive(3000)));
        assertNull(again.receive(300));
    }

    /** Closes the consumer on a thread of its own and fails if that close does not end. */
    private static void assertCloseEnds(final javax.jms.MessageConsumer consumer) throws Exception {
        Thread closer = new Thread(() -> {
            try {
                consumer.close();
            } catch (JMSException e) {
            }
        });
        closer.setDaemon(true);
        closer.start();
        closer.join(5000);
        assertFalse("close did not end", closer.isAlive());
    }

    @Test
    public void closeEndsAReceiveThatIsStillWaiting() throws Exception {
        javax.jms.Connection c = track(paced(new ConnectionFactory(), 2, 100).createConnection());
        c.start();
        javax.jms.Session s = c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        final javax.jms.MessageConsumer consumer = s.createConsumer(s.createQueue("pacedReceiveWait"));
        Thread receiver = new Thread(() -> {
            try {
                consumer.receive();
            } catch (JMSException e) {
            }
        });
        receiver.setDaemon(true);
        receiver.start();
        Thread.sleep(300);
        assertCloseEnds(consumer);
        receiver.join(5000);
        assertFalse(receiver.isAlive());
    }

    @Test
    public void closeWaitsForAListenerThatEndsABatch() throws Exception {
        javax.jms.Connection c = track(paced(new ConnectionFactory(), 1, 5000).createConnection());
        javax.jms.Session s = c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        final javax.jms.MessageConsumer consumer = s.createConsumer(s.createQueue("pacedReceiveListener"));
        final java.util.concurrent.CountDownLatch handling = new java.util.concurrent.CountDownLatch(1);
        consumer.setMessageListener(m -> {
            handling.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        });
        c.start();
        javax.jms.Session plain = plainSession();
        plain.createProducer(plain.createQueue("pacedReceiveListener")).send(plain.createTextMessage("last"));
        handling.await();
        assertCloseEnds(consumer);
    }

    private static void assertRefused(String text, Refusal call) throws Exception {
        try {
            call.run();
            fail("expected refusal: " + text);
        } catch (JMSException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }

    interface Refusal {
        void run() throws Exception;
    }

    @Test
    public void pacingRefusesTransactedSessionsReceiversAndMixedQueueSessions() throws Exception {
        final javax.jms.Connection c = track(paced(new ConnectionFactory(), 2, 100).createConnection());
        final javax.jms.QueueConnection qc = track(paced(new QueueConnectionFactory(), 2, 100).createQueueConnection());
        final javax.jms.TopicConnection tc = track(paced(new TopicConnectionFactory(), 2, 100).createTopicConnection());
        assertRefused("may not be transacted", () -> c.createSession(true, javax.jms.Session.AUTO_ACKNOWLEDGE));
        assertRefused("may not be transacted", () -> qc.createQueueSession(true, javax.jms.Session.AUTO_ACKNOWLEDGE));
        assertRefused("may not be transacted", () -> tc.createTopicSession(true, javax.jms.Session.AUTO_ACKNOWLEDGE));

        final javax.jms.QueueSession qs = qc.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        final Queue queue = qs.createQueue("pacedRefuse");
        assertRefused("not supported for consumers", () -> qs.createReceiver(queue));
        assertRefused("not supported for consumers", () -> qs.createReceiver(queue, "a = 1"));

        // a receiver made before pacing was turned on keeps senders off the session
        QueueConnection plain = (QueueConnection) track(new QueueConnectionFactory().createQueueConnection());
        final javax.jms.QueueSession mixed = plain.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        mixed.createReceiver(queue);
        plain.setAdaptivePacing(true);
        assertRefused("Mixed mode sessions not supported", () -> mixed.createSender(queue));
    }

    // ---- without pacing

    @Test
    public void withoutPacingSessionsPassStraightThrough() throws Exception {
        javax.jms.QueueConnection qc = track(new QueueConnectionFactory(URL).createQueueConnection());
        qc.start();
        javax.jms.QueueSession transacted = qc.createQueueSession(true, javax.jms.Session.AUTO_ACKNOWLEDGE);
        assertTrue(transacted.getTransacted());
        javax.jms.QueueSession qs = qc.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        assertFalse(qs.getTransacted());
        Queue queue = qs.createQueue("unpaced");
        javax.jms.QueueReceiver receiver = qs.createReceiver(queue);
        assertEquals(queue, receiver.getQueue());
        qs.createSender(queue).send(qs.createTextMessage("direct"));
        Message m = receiver.receive(2000);
        assertEquals("direct", text(m));
        assertTrue(m instanceof progress.message.jclient.Message);
    }

    // ---- JNDI and serialization

    @Test
    public void referenceAndSerializationRebuildEachFactoryWithItsSettings() throws Exception {
        ConnectionFactory[] factories = {
            new ConnectionFactory(URL), new QueueConnectionFactory(URL), new TopicConnectionFactory(URL) };
        for (int i = 0; i < factories.length; i++) {
            ConnectionFactory f = paced(factories[i], 7, 123);
            f.setClientID("jndi-" + i);
            f.setSplitMultiTopicDelivery(Boolean.TRUE);

            Object viaJndi = NamingManager.getObjectInstance(f.getReference(), null, null, null);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(f);
            Object viaSerialization = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

            for (Object o : new Object[] { viaJndi, viaSerialization }) {
                assertSame(f.getClass(), o.getClass());
                ConnectionFactory rebuilt = (ConnectionFactory) o;
                assertEquals(URL, rebuilt.getBrokerURL());
                assertEquals("jndi-" + i, rebuilt.getClientID());
                assertEquals(Boolean.TRUE, rebuilt.getSplitMultiTopicDelivery());
                assertTrue(rebuilt.getAdaptivePacing());
                assertEquals(7, rebuilt.getAdaptivePacingBatchSize());
                assertEquals(123, rebuilt.getAdaptivePacingTimer());
                Connection c = (Connection) rebuilt.createConnection();
                assertEquals(7, c.getAdaptivePacingBatchSize());
                assertEquals("jndi-" + i, c.getClientID());
                c.close();
            }
        }
    }

    // ---- connection information

    @Test
    public void connectionInformationPassesThrough() throws Exception {
        ConnectionFactory f = new ConnectionFactory(URL, "user12", "secret", "client12");
        f.setConnectID("connect12");
        Connection c = (Connection) f.createConnection();
        ExceptionListener listener = new ExceptionListener() {
            public void onException(JMSException e) {
            }
        };
        c.setExceptionListener(listener);
        assertSame(listener, c.getExceptionListener());
        assertEquals(URL, c.getBrokerURL());
        assertEquals("client12", c.getClientID());
        assertEquals("user12", c.getUsername());
        assertEquals("connect12", c.getConnectID());
        assertEquals("connect12", c.getConnectionName());
        assertFalse(c.hasUnfinishedChannels());
        assertFalse(c.getUnfinishedChannelIDs().hasMoreElements());
        int open = c.getConnectionState();
        c.close();
        assertTrue(open != c.getConnectionState());
    }
}
