/*
 * Stand-in for the broker's client library, which no registry serves: it holds only the members
 * this project calls and hands the messaging to an embedded or remote ActiveMQ 5 broker.
 */
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A ConnectionFactory whose connections are queue connections.
 */
public class QueueConnectionFactory extends ConnectionFactory {

  private static final long serialVersionUID = 1L;

  public QueueConnectionFactory() {
  }

  public QueueConnectionFactory(String brokerURL) {
    super(brokerURL);
  }

  public QueueConnectionFactory(String brokerHostName, int brokerPort, String brokerProtocol, String userID, String password) {
    super(brokerProtocol, brokerPort, brokerHostName, userID, password, null);
  }

  public QueueConnectionFactory(String brokerHostName, int brokerPort, String brokerProtocol, String userID, String password, String clientID) {
    super(brokerProtocol, brokerPort, brokerHostName, userID, password, clientID);
  }

  public QueueConnectionFactory(String urls, String defaultUser) {
    super(urls, defaultUser);
  }

  public QueueConnectionFactory(String urls, String defaultUser, String defaultPassword) {
    super(urls, defaultUser, defaultPassword);
  }

  public QueueConnectionFactory(String urls, String defaultUser, String defaultPassword, String clientID) {
    super(urls, defaultUser, defaultPassword, clientID);
  }

  public QueueConnection createQueueConnection(String user, String password) throws JMSException {
    return (QueueConnection) createConnection(user, password);
  }
}
