package progress.message.jclient.mp;

/**
 * A queue session of a pacing connection.
 */
public interface QueueSession extends javax.jms.QueueSession {
}
