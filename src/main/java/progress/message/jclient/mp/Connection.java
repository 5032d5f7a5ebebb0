package progress.message.jclient.mp;

/**
 * A broker connection with adaptive pacing: sessions created under pacing are transacted
 * underneath and commit their sends and receives in batches.
 */
public interface Connection extends progress.message.jclient.Connection {
  void setAdaptivePacing(boolean val);
  boolean getAdaptivePacing();
  void setAdaptivePacingBatchSize(int val);
  int getAdaptivePacingBatchSize();
  void setAdaptivePacingTimer(int val);
  int getAdaptivePacingTimer();
}
