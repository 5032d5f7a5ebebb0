package progress.message.jclient.mp;

/**
 * A consumer that, under adaptive pacing, commits what it receives in batches.
 */
public interface MessageConsumer extends progress.message.jclient.MessageConsumer {
  String getAdaptivePaceStatistics();
}
