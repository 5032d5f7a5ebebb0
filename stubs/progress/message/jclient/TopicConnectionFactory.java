/*
 * Stand-in for the broker's client library, which no registry serves: it holds only the members
 * this project calls and hands the messaging to an embedded or remote ActiveMQ 5 broker.
 */
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A ConnectionFactory whose connections are topic connections.
 */
public class TopicConnectionFactory extends ConnectionFactory {

  private static final long serialVersionUID = 1L;

  public TopicConnectionFactory() {
  }

  public TopicConnectionFactory(String brokerURL) {
    super(brokerURL);
  }

  public TopicConnectionFactory(String brokerHostName, int brokerPort, String brokerProtocol, String userID, String password) {
    super(brokerProtocol, brokerPort, brokerHostName, userID, password, null);
  }

  public TopicConnectionFactory(String brokerHostName, int brokerPort, String brokerProtocol, String userID, String password, String clientID) {
    super(brokerProtocol, brokerPort, brokerHostName, userID, password, clientID);
  }

  public TopicConnectionFactory(String urls, String defaultUser) {
    super(urls, defaultUser);
  }

  public TopicConnectionFactory(String urls, String defaultUser, String defaultPassword) {
    super(urls, defaultUser, defaultPassword);
  }

  public TopicConnectionFactory(String urls, String defaultUser, String defaultPassword, String clientID) {
    super(urls, defaultUser, defaultPassword, clientID);
  }

  public TopicConnection createTopicConnection(String user, String password) throws JMSException {
    return (TopicConnection) createConnection(user, password);
  }
}
