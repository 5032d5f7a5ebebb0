package progress.message.jclient.mp;

/**
 * A producer that, under adaptive pacing, commits what it sends in batches.
 */
public interface MessageProducer extends javax.jms.MessageProducer {
  String getAdaptivePaceStatistics();
}
