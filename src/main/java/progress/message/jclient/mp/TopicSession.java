package progress.message.jclient.mp;

/**
 * A topic session of a pacing connection.
 */
public interface TopicSession extends javax.jms.TopicSession {
}
