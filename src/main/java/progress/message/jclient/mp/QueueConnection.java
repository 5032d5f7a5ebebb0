package progress.message.jclient.mp;

/**
 * A queue connection with adaptive pacing.
 */
public interface QueueConnection extends Connection, progress.message.jclient.QueueConnection {
}
