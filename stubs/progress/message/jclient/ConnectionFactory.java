/*
 * Stand-in for the broker's client library, which no registry serves: it holds only the members
 * this project calls and hands the messaging to an embedded or remote ActiveMQ 5 broker.
 */
package progress.message.jclient;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.ObjectFactory;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Keeps the broker settings and opens connections with them. The connection URLs, the broker URL,
 * or protocol, host and port (in that order) name the broker; with none of them set it is an
 * in-process broker. The user and password, client ID, connect ID and prefetch count take effect on
 * the connection; the other settings are kept and given back. The Reference names this class as
 * its ObjectFactory and carries every setting.
 */
public class ConnectionFactory implements java.io.Serializable, Referenceable, ObjectFactory {

  private static final long serialVersionUID = 1L;

  /** The broker used when no URL, host or connection URLs are set. */
  private static final String IN_PROCESS_URL = "vm://localhost?broker.persistent=false";

  private final Hashtable m_settings = new Hashtable();
  private transient java.applet.Applet m_applet;

  public ConnectionFactory() {
  }

  public ConnectionFactory(String brokerURL) {
    setBrokerURL(brokerURL);
  }

  public ConnectionFactory(String brokerProtocol, int brokerPort, String brokerHostName, String userID, String clientID) {
    this(brokerProtocol, brokerPort, brokerHostName, userID, null, clientID);
  }

  public ConnectionFactory(String brokerProtocol, int brokerPort, String brokerHostName, String userID, String password, String clientID) {
    setBrokerProtocol(brokerProtocol);
    setBrokerPort(brokerPort);
    setBrokerHostName(brokerHostName);
    setDefaultUser(userID);
    setDefaultPassword(password);
    setClientID(clientID);
  }

  public ConnectionFactory(String urls, String defaultUser) {
    this(urls, defaultUser, null, null);
  }

  public ConnectionFactory(String urls, String defaultUser, String defaultPassword) {
    this(urls, defaultUser, defaultPassword, null);
  }

  public ConnectionFactory(String urls, String defaultUser, String defaultPassword, String clientID) {
    setConnectionURLs(urls);
    setDefaultUser(defaultUser);
    setDefaultPassword(defaultPassword);
    setClientID(clientID);
  }

  /**
   * In this stub, only the client ID, connect ID and prefetch count reach the connection. Settings
   * such as faultTolerant, loadBalancing or pingInterval are stored but never applied, unlike in
   * the client library, where those settings shape the connection it opens.
   */
  public Connection createConnection(String user, String password) throws JMSException {
    String url = getActiveMQURL();
    ActiveMQConnectionFactory amq = new ActiveMQConnectionFactory(user, password, url);
    if (getClientID() != null)
      amq.setClientID(getClientID());
    if (getConnectID() != null)
      amq.setConnectionIDPrefix(getConnectID());
    if (getPrefetchCountInteger() != null)
      amq.getPrefetchPolicy().setAll(getPrefetchCount());
    String urls = getConnectionURLs();
    String[] reconnectURLs = (urls != null) ? urls.split(",") : new String[] { url };
    return new BrokerConnection((ActiveMQConnection) amq.createConnection(), url, reconnectURLs, user, getConnectID());
  }

  /**
   * A list of connection URLs becomes an ActiveMQ failover URL.
   */
  private String getActiveMQURL() {
    String urls = getConnectionURLs();
    if (urls != null)
      return (urls.indexOf(',') < 0) ? urls : "failover:(" + urls + ")";
    if (getBrokerURL() != null)
      return getBrokerURL();
    if (getBrokerHostName() != null)
      return ((getBrokerProtocol() == null) ? "tcp" : getBrokerProtocol()) + "://" + getBrokerHostName() + ":" + getBrokerPort();
    return IN_PROCESS_URL;
  }

  public Reference getReference() throws NamingException {
    Reference ref = new Reference(getClass().getName(), ConnectionFactory.class.getName(), null);
    for (Enumeration keys = m_settings.keys(); keys.hasMoreElements();) {
      String key = (String) keys.nextElement();
      ref.add(new Setting(key, m_settings.get(key)));
    }
    return ref;
  }

  /**
   * Rebuilds a factory of the Reference's class with every setting the Reference carries.
   */
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
    if (!(obj instanceof Reference))
      return null;
    Reference ref = (Reference) obj;
    ConnectionFactory factory = Class.forName(ref.getClassName()).asSubclass(ConnectionFactory.class).getDeclaredConstructor().newInstance();
    for (Enumeration addrs = ref.getAll(); addrs.hasMoreElements();) {
      RefAddr addr = (RefAddr) addrs.nextElement();
      factory.set(addr.getType(), addr.getContent());
    }
    return factory;
  }

  /** One setting in a Reference; its content is the setting's value. */
  private static class Setting extends RefAddr {
    private static final long serialVersionUID = 1L;
    private final Object m_value;

    Setting(String type, Object value) {
      super(type);
      m_value = value;
    }

    public Object getContent() {
      return m_value;
    }
  }

  private void set(String key, Object value) {
    if (value == null)
      m_settings.remove(key);
    else
      m_settings.put(key, value);
  }

  private String string(String key) { return (String) m_settings.get(key); }
  private Integer integer(String key) { return (Integer) m_settings.get(key); }
  private Long longValue(String key) { return (Long) m_settings.get(key); }
  private Boolean bool(String key) { return (Boolean) m_settings.get(key); }
  private int intOf(String key) { Integer v = integer(key); return (v == null) ? 0 : v.intValue(); }
  private long longOf(String key) { Long v = longValue(key); return (v == null) ? 0L : v.longValue(); }
  private boolean boolOf(String key) { return Boolean.TRUE.equals(bool(key)); }

  public String getUrlsOrUrl() { return (getConnectionURLs() != null) ? getConnectionURLs() : getBrokerURL(); }

  public java.applet.Applet getApplet() { return m_applet; }
  public void setApplet(java.applet.Applet applet) { m_applet = applet; }

  public String getBrokerHostName() { return string("brokerHostName"); }
  public void setBrokerHostName(String brokerHostName) { set("brokerHostName", brokerHostName); }
  public int getBrokerPort() { return intOf("brokerPort"); }
  public void setBrokerPort(int brokerPort) { set("brokerPort", Integer.valueOf(brokerPort)); }
  public String getBrokerProtocol() { return string("brokerProtocol"); }
  public void setBrokerProtocol(String brokerProtocol) { set("brokerProtocol", brokerProtocol); }
  public String getBrokerURL() { return string("brokerURL"); }
  public void setBrokerURL(String brokerURL) { set("brokerURL", brokerURL); }
  public String getClientID() { return string("clientID"); }
  public void setClientID(String clientID) { set("clientID", clientID); }
  public Long getClientTransactionBufferSize() { return longValue("clientTransactionBufferSize"); }
  public void setClientTransactionBufferSize(Long size) { set("clientTransactionBufferSize", size); }
  public String getConnectID() { return string("connectID"); }
  public void setConnectID(String connectID) { set("connectID", connectID); }
  public String getConnectionURLs() { return string("connectionURLs"); }
  public void setConnectionURLs(String urls) { set("connectionURLs", urls); }
  public String getDefaultPassword() { return string("defaultPassword"); }
  public void setDefaultPassword(String password) { set("defaultPassword", password); }
  public String getDefaultUser() { return string("defaultUser"); }
  public void setDefaultUser(String user) { set("defaultUser", user); }
  public int getDefaultTxnBatchSize() { return intOf("defaultTxnBatchSize"); }
  public Integer getDefaultTxnBatchSizeInteger() { return integer("defaultTxnBatchSize"); }
  public void setDefaultTxnBatchSize(int size) { set("defaultTxnBatchSize", Integer.valueOf(size)); }
  public void setDefaultTxnBatchSizeInteger(Integer size) { set("defaultTxnBatchSize", size); }
  public Boolean getDurableMessageOrder() { return bool("durableMessageOrder"); }
  public void setDurableMessageOrder(Boolean order) { set("durableMessageOrder", order); }
  public boolean isEnableLocalStore() { return boolOf("enableLocalStore"); }
  public Boolean isEnableLocalStoreBoolean() { return bool("enableLocalStore"); }
  public void setEnableLocalStore(boolean enable) { set("enableLocalStore", Boolean.valueOf(enable)); }
  public void setEnableLocalStoreBoolean(Boolean enable) { set("enableLocalStore", enable); }
  public Boolean getFaultTolerant() { return bool("faultTolerant"); }
  public void setFaultTolerant(Boolean faultTolerant) { set("faultTolerant", faultTolerant); }
  public Integer getFaultTolerantReconnectTimeout() { return integer("faultTolerantReconnectTimeout"); }
  public void setFaultTolerantReconnectTimeout(Integer timeout) { set("faultTolerantReconnectTimeout", timeout); }
  public Integer getFlowToDisk() { return integer("flowToDisk"); }
  public void setFlowToDisk(Integer flowToDisk) { set("flowToDisk", flowToDisk); }
  public Integer getInitialConnectTimeout() { return integer("initialConnectTimeout"); }
  public void setInitialConnectTimeout(Integer timeout) { set("initialConnectTimeout", timeout); }
  public boolean getLoadBalancing() { return boolOf("loadBalancing"); }
  public Boolean getLoadBalancingBoolean() { return bool("loadBalancing"); }
  public void setLoadBalancing(boolean loadBalancing) { set("loadBalancing", Boolean.valueOf(loadBalancing)); }
  public void setLoadBalancingBoolean(Boolean loadBalancing) { set("loadBalancing", loadBalancing); }
  public String getLocalStoreDirectory() { return string("localStoreDirectory"); }
  public void setLocalStoreDirectory(String directory) { set("localStoreDirectory", directory); }
  public long getLocalStoreSize() { return longOf("localStoreSize"); }
  public Long getLocalStoreSizeLong() { return longValue("localStoreSize"); }
  public void setLocalStoreSize(long size) { set("localStoreSize", Long.valueOf(size)); }
  public void setLocalStoreSizeLong(Long size) { set("localStoreSize", size); }
  public Integer getLocalStoreWaitTime() { return integer("localStoreWaitTime"); }
  public void setLocalStoreWaitTime(Integer waitTime) { set("localStoreWaitTime", waitTime); }
  public String getLoginSPI() { return string("loginSPI"); }
  public void setLoginSPI(String loginSPI) { set("loginSPI", loginSPI); }
  public Integer getMaxDeliveryCount() { return integer("maxDeliveryCount"); }
  public void setMaxDeliveryCount(Integer count) { set("maxDeliveryCount", count); }
  public Integer getMonitorInterval() { return integer("monitorInterval"); }
  public void setMonitorInterval(Integer interval) { set("monitorInterval", interval); }
  public boolean getPersistentDelivery() { return boolOf("persistentDelivery"); }
  public Boolean getPersistentDeliveryBoolean() { return bool("persistentDelivery"); }
  public void setPersistentDelivery(boolean persistent) { set("persistentDelivery", Boolean.valueOf(persistent)); }
  public void setPersistentDeliveryBoolean(Boolean persistent) { set("persistentDelivery", persistent); }
  public long getPingInterval() { return longOf("pingInterval"); }
  public Long getPingIntervalLong() { return longValue("pingInterval"); }
  public void setPingInterval(long interval) { set("pingInterval", Long.valueOf(interval)); }
  public void setPingIntervalLong(Long interval) { set("pingInterval", interval); }
  public int getPrefetchCount() { return intOf("prefetchCount"); }
  public Integer getPrefetchCountInteger() { return integer("prefetchCount"); }
  public void setPrefetchCount(int count) { set("prefetchCount", Integer.valueOf(count)); }
  public void setPrefetchCountInteger(Integer count) { set("prefetchCount", count); }
  public int getPrefetchThreshold() { return intOf("prefetchThreshold"); }
  public Integer getPrefetchThresholdInteger() { return integer("prefetchThreshold"); }
  public void setPrefetchThreshold(int threshold) { set("prefetchThreshold", Integer.valueOf(threshold)); }
  public void setPrefetchThresholdInteger(Integer threshold) { set("prefetchThreshold", threshold); }
  public Integer getQopCacheSize() { return integer("qopCacheSize"); }
  public void setQopCacheSize(Integer size) { set("qopCacheSize", size); }
  public int getReconnectInterval() { return intOf("reconnectInterval"); }
  public Integer getReconnectIntervalInteger() { return integer("reconnectInterval"); }
  public void setReconnectInterval(int interval) { set("reconnectInterval", Integer.valueOf(interval)); }
  public void setReconnectIntervalInteger(Integer interval) { set("reconnectInterval", interval); }
  public int getReconnectTimeout() { return intOf("reconnectTimeout"); }
  public Integer getReconnectTimeoutInteger() { return integer("reconnectTimeout"); }
  public void setReconnectTimeout(int timeout) { set("reconnectTimeout", Integer.valueOf(timeout)); }
  public void setReconnectTimeoutInteger(Integer timeout) { set("reconnectTimeout", timeout); }
  public Boolean getSelectorAtBroker() { return bool("selectorAtBroker"); }
  public void setSelectorAtBroker(Boolean atBroker) { set("selectorAtBroker", atBroker); }
  public boolean getSequential() { return boolOf("sequential"); }
  public Boolean getSequentialBoolean() { return bool("sequential"); }
  public void setSequential(boolean sequential) { set("sequential", Boolean.valueOf(sequential)); }
  public void setSequentialBoolean(Boolean sequential) { set("sequential", sequential); }
  public Integer getSocketConnectTimeout() { return integer("socketConnectTimeout"); }
  public void setSocketConnectTimeout(Integer timeout) { set("socketConnectTimeout", timeout); }
  public Boolean getSplitMultiTopicDelivery() { return bool("splitMultiTopicDelivery"); }
  public void setSplitMultiTopicDelivery(Boolean split) { set("splitMultiTopicDelivery", split); }
}
