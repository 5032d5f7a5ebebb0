/*
 * Stand-in for the broker's client library, which no registry serves: it holds only the members
 * this project calls and hands the messaging to an embedded or remote ActiveMQ 5 broker.
 */
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Error codes carried by the JMSExceptions of the broker connection, as their error code text.
 */
public class ErrorCodes {

  /** The connection to the broker dropped. */
  public static final int ERR_CONNECTION_DROPPED = -5;

  /**
   * true when the exception carries the given error code.
   */
  public static boolean testException(JMSException e, int code) {
    return e != null && String.valueOf(code).equals(e.getErrorCode());
  }
}
