package progress.message.jclient.mp;

/**
 * A queue sender that, under adaptive pacing, commits what it sends in batches.
 */
public interface QueueSender extends MessageProducer, javax.jms.QueueSender {
}
