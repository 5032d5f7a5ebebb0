package progress.message.jclient.mp;

/**
 * A topic connection with adaptive pacing.
 */
public interface TopicConnection extends Connection, progress.message.jclient.TopicConnection {
}
