/*
 * Wraps a user listener so each delivered message is counted and, under adaptive pacing, added to
 * the pacer's in-wait count, letting the consumer commit once a batch fills.
 */
package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Message;

public class MessageListener implements javax.jms.MessageListener {

    private javax.jms.MessageListener listener = null;
    private MessageConsumer consumer = null;
    private long msgCounter = 0;

    MessageListener(javax.jms.MessageListener lstr, MessageConsumer mc) {
        listener = lstr;
        consumer = mc;
    }

    public void onMessage(Message msg) {
        // An exception from the user listener skips the count and the batch check.
        listener.onMessage(msg);
        msgCounter++;
        if (consumer.isAdaptivePacing()) {
            consumer.pacer.setInWaitMessageCount(consumer.pacer.getInWaitMessageCount()+1);
            try {
                consumer.receiveBatch();
            } catch (JMSException ex) {
                // onMessage cannot throw JMSException, so a failed batch commit is only printed.
                System.out.println("Listener Adaptive Pacing protocol exception. "+ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    public long getMessageCount() {
        return msgCounter;
    }
}
