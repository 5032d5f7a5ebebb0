package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Wraps a jclient MessageConsumer. When the session has adaptive pacing on, it counts received
 * messages and commits the session after each full batch.
 */
public class MessageConsumer implements progress.message.jclient.mp.MessageConsumer {

    private Session session = null;
    private progress.message.jclient.MessageConsumer consumer = null;
    private String ConsumerID;
    protected PacerThread pacer = null;
    private long recvCount = 0;
    private long batchCount = 0;
    private int batchSize = 0;
    private int timer = 0;

    /**
     * Batch size and timer are copied from the session once. The pacer thread is created only when
     * pacing is on, so pacer stays null otherwise and the pacer accessors below report 0.
     */
    MessageConsumer(javax.jms.MessageConsumer mc, String id, Session session) {
        ConsumerID = id;
        consumer = (progress.message.jclient.MessageConsumer) mc;
        this.session = session;
        if (this.session.getAdaptivePacing()) {
            batchSize = this.session.getAdaptivePacingBatchSize();
            timer = this.session.getAdaptivePacingTimer();
            pacer = new PacerThread(this.session);
            pacer.start();
        }
    }

    /**
     * The <code>getMessageSelector</code> method returns this message consumer's message selector expression.
     * @return This message consumer's message selector, or an empty string when there is no underlying consumer
     * @exception JMSException if the underlying consumer fails to return it.
     */
    public String getMessageSelector() throws JMSException {
        if (consumer == null) {
            return "";
        }
        return consumer.getMessageSelector();
    }

    /**
     * getMessageListener() -- Returns the listener set on the underlying consumer,
     * or null if there is none.
     *
     * @return  The Message Listener
     */
    public javax.jms.MessageListener getMessageListener() throws JMSException {
        if (consumer == null) {
            return null;
        }
        return consumer.getMessageListener();
    }

    /**
     * setMessageListener() -- Sets the Message Listener, wrapped so that received messages
     * are counted for adaptive pacing, or removes it when given null. The session is
     * synchronized while it is set.
     * @param listener the listener the consumer will call with messages.
     */
    public void setMessageListener(javax.jms.MessageListener listener) throws JMSException {
        if (consumer == null) {
            throw new JMSException("Managed Client Illegal State exception on Listener. Consumer is null.");
        }
        // The wrapper counts each delivered message and drives batch commits; null removes the
        // listener. The session lock keeps installation from overlapping a receive or commit on the
        // same session.
        final javax.jms.MessageListener mplistener = (listener == null) ? null : new MessageListener(listener, this);
        synchronized(session) {
            consumer.setMessageListener(mplistener);
        }
    }

    public Message receive() throws JMSException {
        Message message = null;
        if (consumer == null) {
            throw new JMSException("Managed Client Illegal State exception on Receive. Consumer is null.");
        }
        // The wait for a message holds no lock, so close() and the pacer are not shut out while it
        // blocks; counting and committing synchronize on the session, as all consumers and
        // listeners of a session do.
        message = consumer.receive();
        synchronized(session) {
            // A receive ended by close() returns null and is not counted.
            if (message != null) {
                if (isAdaptivePacing()) {
                    pacer.setInWaitMessageCount(pacer.getInWaitMessageCount()+1);
                }
                recvCount++;
                if (isAdaptivePacing()) {
                    receiveBatch();
                }
            }
        }
        return message;
    }

    public Message receive(long timeout) throws JMSException {
        Message message = null;
        if (consumer == null) {
            throw new JMSException("Managed Client Illegal State exception on Receive. Consumer is null.");
        }
        // A timeout of 0 waits with no limit, so this wait holds no lock either.
        message = consumer.receive(timeout);
        synchronized(session) {
            // A timed-out receive returns null and is not counted.
            if (message != null) {
                if (isAdaptivePacing()) {
                    pacer.setInWaitMessageCount(pacer.getInWaitMessageCount()+1);
                }
                recvCount++;
                if (isAdaptivePacing()) {
                    receiveBatch();
                }
            }
        }
        return message;
    }

    public Message receiveNoWait() throws JMSException {
        Message message = null;
        if (consumer == null) {
            throw new JMSException("Managed Client Illegal State exception on Receive. Consumer is null.");
        }
        synchronized(session) {
            message = consumer.receiveNoWait();
            if (message != null) {
                if (isAdaptivePacing()) {
                    pacer.setInWaitMessageCount(pacer.getInWaitMessageCount()+1);
                }
                recvCount++;
                if (isAdaptivePacing()) {
                    receiveBatch();
                }
            }
        }
        return message;
    }

    public void close() throws JMSException {
        if (consumer != null) {
            // The pacer is stopped and the partial batch committed before the consumer closes,
            // so messages already received are not left uncommitted. A failing commit still
            // closes and unregisters the consumer. The close itself runs outside the session
            // lock, since it waits for a running listener that may need that lock to commit.
            try {
                synchronized(session) {
                    if (isAdaptivePacing()) {
                        pacer.close();
                        session.consumerCommit();
                    }
                }
            } finally {
                consumer.close();
                if (isAdaptivePacing()) {
                    session.consumerList.remove(this);
                }
            }
        }
    }

    /**
     * The <code>getPrefetchCount</code> method returns the prefetch count
     * for this MessageConsumer.
     *
     * @return The prefetch count for this MessageConsumer
     */
    public int getPrefetchCount() {
        if (consumer == null) {
            return 0;
        }
        return consumer.getPrefetchCount();
    }

    /**
     * The <code>getPrefetchThreshold</code> method returns the prefetch lower threshold
     * for this MessageConsumer.
     *
     * @return The prefetch lower threshold for this MessageConsumer
     */
    public int getPrefetchThreshold() {
        if (consumer == null) {
            return 0;
        }
        return consumer.getPrefetchThreshold();
    }

    /**
     * The <code>setPrefetchCount</code> method sets the prefetch count
     * for this MessageConsumer.
     *
     * @param pc New prefetch value
     * @exception JMSException If the underlying consumer fails to set the prefetch count.
     */
    public void setPrefetchCount(int pc) throws JMSException {
        if (consumer != null) {
            consumer.setPrefetchCount(pc);
        }
    }

    /**
     * The <code>setPrefetchThreshold</code> method sets the prefetch lower threshold
     * for this MessageConsumer.
     *
     * @param pt New prefetch lower threshold value
     * @exception JMSException If the underlying consumer fails to set the prefetch lower threshold.
     */
    public void setPrefetchThreshold(int pt) throws JMSException {
        if (consumer != null) {
            consumer.setPrefetchThreshold(pt);
        }
    }

    protected void receiveBatch() throws JMSException {
        // This is an exact match. With batch size 10, the tenth counted message commits and resets
        // the count to 0.
        if (pacer.getInWaitMessageCount() == getAdaptivePaceBatchSize())   {
            synchronized(session) {
                try {
                    // The count is reset before the commit, so it stays at 0 even when the commit
                    // fails.
                    pacer.setInWaitMessageCount(0);
                    session.consumerCommit();
                    setSendSkip();                    
                    // notifyAll requires holding the session monitor, hence this block even when
                    // the caller already holds it; the lock is reentrant.
                    session.notifyAll();
                    // Only a commit that succeeds is counted.
                    batchCount++;
                } catch (JMSException ex) {
                    this.throwPacingException(ex.getMessage());
                }
            }
        }
    }

    /**
     * The message text depends on the session type. Only the cause's message text is kept, in a
     * linked exception.
     */
    private void throwPacingException(String msg) throws JMSException {
        JMSException exception = null;
        if (session instanceof progress.message.jclient.mp.TopicSession) {
            exception = new JMSException("Managed Client Topic Subscriber pacing protocol exception (see Linked Exception for root cause).");
        }
        else if (session instanceof progress.message.jclient.mp.QueueSession) {
            exception = new JMSException("Managed Client Queue Receiver pacing protocol exception (see Linked Exception for root cause).");            
        }
        else {
            exception = new JMSException("Managed Client Message Consumer pacing protocol exception (see Linked Exception for root cause).");
        }
        exception.setLinkedException(new JMSException(msg));
        throw(exception);
    }

    public boolean isAdaptivePacing() {
        return session.getAdaptivePacing();
    }

    protected void setSendSkip() {
        pacer.setSendSkip(true);
    }

    /**
     * Leaves every field unset. With consumer null, receive and setMessageListener throw and close
     * does nothing.
     */
    MessageConsumer() {
    }

    public int getAdaptivePaceBatchSize() {
        return batchSize;
    }
    public int getAdaptivePaceTimer() {
        return timer;
    }

    public long getMessageCount() {
        return recvCount;
    }

    /**
     * 0 without pacing.
     */
    public int getInWaitMessageCount() {
        return (pacer == null) ? 0 : pacer.getInWaitMessageCount();    
    }

    /**
     * The cast relies on setMessageListener, which always wraps the listener in this package's
     * MessageListener. Without pacing there is no pacer and no timer flush.
     */
    public String getAdaptivePaceStatistics() {
        long tFlushCount = (pacer == null) ? 0 : pacer.tFlushCount;
        try { 
            if (getMessageListener() != null) {
                return "Batch Receive["+batchCount+"], Timer Flush["+tFlushCount+"], Consumer Message Count["+recvCount+"], Listener Message Count["+((MessageListener)getMessageListener()).getMessageCount()+"]";
            }
        } catch (JMSException ex) {
            return "Batch Receive["+batchCount+"], Timer Flush["+tFlushCount+"], Consumer Message Count["+recvCount+"], Listener Message Count [null]";
        }
        return "Batch Receive["+batchCount+"], Timer Flush["+tFlushCount+"], Consumer Message Count["+recvCount+"]";

    }
}
