/*
 * Wraps another JMS connection factory, held in cf, and forwards broker, client and store property
 * getters and setters to it, while three adaptive pacing settings live only on the wrapper.
 * createConnection asks the wrapped factory for a connection and wraps it in a connection object
 * that is given the connect ID and the pacing values current at that moment. For JNDI,
 * getReference copies the wrapped factory's Reference addresses and appends the wrapped class and
 * factory names plus the pacing values as strings. getObjectInstance reverses this: it rebuilds
 * the wrapper, restores pacing, and has the wrapped factory's own ObjectFactory recreate the inner
 * factory from the remaining addresses. When cf is null, getters return null, -1 or false and
 * setters do nothing.
 */
package progress.message.jclient.mp;

import java.text.DecimalFormat;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

/**
 * Implements the JMS factory, Referenceable and ObjectFactory in one type, so the same class both
 * produces JNDI References and rebuilds instances from them.
 */
public class ConnectionFactory implements javax.jms.ConnectionFactory, java.io.Serializable, 
    javax.naming.Referenceable, javax.naming.spi.ObjectFactory {
  /**
   * Fixed so that serialized forms written by one build of this class still deserialize after
   * compatible changes.
   */
  private static final long serialVersionUID = -2729175676573487572L;

  private static final int build = 28;

  /**
   * The wrapped factory that holds every broker, client and store setting. Every constructor sets
   * it; it becomes null only if setConnectionFactory or a subclass assigns null.
   */
  protected progress.message.jclient.ConnectionFactory cf = null;

  private static final java.util.Random randomGen = new java.util.Random(System.currentTimeMillis());

  /**
   * Each constructor passes its arguments unchanged to the matching wrapped factory constructor.
   * Any JMSException from it propagates, and the pacing fields keep their defaults.
   */
  public ConnectionFactory() throws JMSException {
    cf = new progress.message.jclient.ConnectionFactory();
  }
  
  public ConnectionFactory(String brokerURL) throws JMSException
  {
    cf = new progress.message.jclient.ConnectionFactory(brokerURL);
  }
  
  public ConnectionFactory(String brokerProtocol, int brokerPort, String brokerHostName, String userID, String clientID)
    throws JMSException
  {
    cf = new progress.message.jclient.ConnectionFactory (brokerProtocol, brokerPort, brokerHostName, userID, clientID);
  }

  public ConnectionFactory(String brokerProtocol, int brokerPort, String brokerHostName, String userID, String password, String clientID)
    throws JMSException
  {
    cf = new progress.message.jclient.ConnectionFactory (brokerProtocol, brokerPort, brokerHostName, userID, password, clientID);
  }

  public ConnectionFactory(String urls, String defaultUser)
    throws JMSException
  {
    cf = new progress.message.jclient.ConnectionFactory(urls, defaultUser);
  }

  public ConnectionFactory(String urls, String defaultUser, String defaultPassword)
    throws JMSException
  {
    cf = new progress.message.jclient.ConnectionFactory(urls, defaultUser, defaultPassword);
  }

  public ConnectionFactory(String urls, String defaultUser, String defaultPassword, String clientID)
    throws JMSException
  {
    cf = new progress.message.jclient.ConnectionFactory(urls, defaultUser, defaultPassword, clientID);
  }

  /**
   * Takes the default user and password from the wrapped factory. It therefore returns null when
   * cf is null and otherwise behaves like the two-argument form.
   */
  public javax.jms.Connection createConnection() throws JMSException {
    if (cf == null)
      return null;
    return createConnection(getDefaultUser(), getDefaultPassword());
  }

  public javax.jms.Connection createConnection( String defaultUser, String defaultPassword ) throws JMSException {
    progress.message.mpi.Connection connection = null;
    if (cf == null)
      return null;
    // Credentials go straight to the wrapped factory, and any JMSException it throws propagates
    // before a wrapper is built.
    javax.jms.Connection jmsConnection = cf.createConnection(defaultUser, defaultPassword);
    // The connection wrapper receives the raw connection together with the wrapped factory's
    // connect ID.
    connection = new progress.message.mpi.Connection(jmsConnection, this.getConnectID());
    // The pacing values are read now and passed by value. Later changes to this factory reach only
    // connections created afterwards.
    connection.setAdaptivePacing(getAdaptivePacing());
    connection.setAdaptivePacingBatchSize(getAdaptivePacingBatchSize());
    connection.setAdaptivePacingTimer(getAdaptivePacingTimer());
    return connection;
  }

  /**
   * Like the other delegating getters, this returns the wrapped factory's value, or null when cf
   * is null.
   */
  public java.applet.Applet getApplet() {
    if (cf != null)
      return cf.getApplet();
    return null;
  }

  public String getBrokerHostName() {
    if (cf != null)
      return cf.getBrokerHostName();
    return null;
  }

  /**
   * -1 marks a missing wrapped factory. Each primitive numeric getter that delegates to cf uses -1
   * this way, so callers must not read it as a real port.
   */
  public int getBrokerPort() {
    if (cf != null)
      return cf.getBrokerPort();
    return -1;
  }

  public String getBrokerProtocol() {
    if (cf != null)
      return cf.getBrokerProtocol();
    return null;
  }

  public String getBrokerURL() {
    if (cf != null)
      return cf.getBrokerURL();
    return null;
  }

  public String getClientID() {
    if (cf != null)
      return cf.getClientID();
    return null;
  }

  public Long getClientTransactionBufferSize() {
    if (cf != null)
      return cf.getClientTransactionBufferSize();
    return null;
  }

  public String getConnectID() {
    if (cf != null)
      return cf.getConnectID();
    return null;
  }

  public String getConnectionURLs() {
    if (cf != null)
      return cf.getConnectionURLs();
    return null;
  }

  public String getDefaultPassword() {
    if (cf != null)
      return cf.getDefaultPassword();
    return null;
  }

  public int getDefaultTxnBatchSize() {
    if (cf != null)
      return cf.getDefaultTxnBatchSize();
    return -1;
  }

  /**
   * Boxed variants such as this one return null when cf is null. This lets callers tell a missing
   * factory from a real value, unlike the primitive form's -1.
   */
  public Integer getDefaultTxnBatchSizeInteger() {
    if (cf != null)
      return cf.getDefaultTxnBatchSizeInteger();
    return null;
  }

  public String getDefaultUser() {
    if (cf != null)
      return cf.getDefaultUser();
    return null;
  }

  public Boolean getDurableMessageOrder() {
    if (cf != null)
      return cf.getDurableMessageOrder();
    return null;
  }

  public Boolean getFaultTolerant() {
    if (cf != null)
      return cf.getFaultTolerant();
    return null;
  }

  public Integer getFaultTolerantReconnectTimeout() {
    if (cf != null)
      return cf.getFaultTolerantReconnectTimeout();
    return null;
  }

  public Integer getFlowToDisk() {
    if (cf != null)
      return cf.getFlowToDisk();
    return null;
  }

  public Integer getInitialConnectTimeout() {
    if (cf != null)
      return cf.getInitialConnectTimeout();
    return null;
  }

  /**
   * Primitive boolean getters return false when cf is null, which can't be told apart from a
   * wrapped value of false. The Boolean variant returns null instead.
   */
  public boolean getLoadBalancing() {
    if (cf != null)
      return cf.getLoadBalancing();
    return false;
  }

  public Boolean getLoadBalancingBoolean() {
    if (cf != null)
      return cf.getLoadBalancingBoolean();
    return null;
  }

  public String getLocalStoreDirectory() {
    if (cf != null)
      return cf.getLocalStoreDirectory();

    return null;
  }

  public long getLocalStoreSize() {
    if (cf != null)
      return cf.getLocalStoreSize();

    return -1L;
  }

  public Long getLocalStoreSizeLong() {
    if (cf != null)
      return cf.getLocalStoreSizeLong();
    return null;
  }

  public Integer getLocalStoreWaitTime() {
    if (cf != null)
      return cf.getLocalStoreWaitTime();
    return null;
  }

  public String getLoginSPI() {
    if (cf != null)
      return cf.getLoginSPI();
    return null;
  }

  public Integer getMaxDeliveryCount() {
    if (cf != null)
      return cf.getMaxDeliveryCount();
    return null;
  }

  public Integer getMonitorInterval() {
    if (cf != null)
      return cf.getMonitorInterval();
    return null;
  }

  public boolean getPersistentDelivery() {
    if (cf != null)
      return cf.getPersistentDelivery();
    return false;
  }

  public Boolean getPersistentDeliveryBoolean() {
    if (cf != null)
      return cf.getPersistentDeliveryBoolean();
    return null;
  }

  public long getPingInterval() {
    if (cf != null)
      return cf.getPingInterval();
    return -1L;
  }

  public Long getPingIntervalLong() {
    if (cf != null)
      return cf.getPingIntervalLong();
    return null;
  }

  public int getPrefetchCount() {
    if (cf != null)
      return cf.getPrefetchCount();
    return -1;
  }

  public Integer getPrefetchCountInteger() {
    if (cf != null)
      return cf.getPrefetchCountInteger();
    return null;
  }

  public int getPrefetchThreshold() {
    if (cf != null)
      return cf.getPrefetchThreshold();
    return -1;
  }

  public Integer getPrefetchThresholdInteger() {
    if (cf != null)
      return cf.getPrefetchThresholdInteger();
    return null;
  }

  public Integer getQopCacheSize() {
    if (cf != null)
      return cf.getQopCacheSize();
    return null;
  }

  public int getReconnectInterval() {
    if (cf != null)
      return cf.getReconnectInterval();
    return -1;
  }

  public Integer getReconnectIntervalInteger() {
    if (cf != null)
      return cf.getReconnectIntervalInteger();
    return null;
  }

  public int getReconnectTimeout() {
    if (cf != null)
      return cf.getReconnectTimeout();
    return -1;
  }

  public Integer getReconnectTimeoutInteger() {
    if (cf != null)
      return cf.getReconnectTimeoutInteger();
    return null;
  }

  // ie. new attribute to support adaptive pacing
  protected static final String ref_ENABLE_ADAPTIVE_PACING = "AdaptivePacing";
  /**
   * Address types under which getReference stores pacing values as strings. getObjectInstance
   * reads them back by exact type match.
   */
  protected static final String ref_ADAPTIVE_PACING_BATCH_SIZE = "AdaptivePacingBatchSize";
  protected static final String ref_ADAPTIVE_PACING_TIMER = "AdaptivePacingTimer";

  /**
   * These two address types carry the wrapped Reference's class name and factory class name so
   * getObjectInstance can rebuild it. They are never handed to the wrapped factory.
   */
  protected static final String ref_WRAPPED_CF_CLASSNAME = "WrappedCFClassName";
  protected static final String ref_WRAPPED_CF_OBJECTFACTORY = "WrappedCFObjectFactory";
  /**
   * Retrieves the Reference of this object.
   *
   * @return The Reference of this object, or null if there is no wrapped connection factory.
   * @exception NamingException If a naming exception was encountered while retrieving the reference.
   */
  public Reference getReference() throws NamingException {
    // Stays null, and is returned as null, when cf is null; no pacing values are recorded in that
    // case.
    Reference ref = null;
    if (cf != null) {
      Reference wrappedRef = cf.getReference();
      // Both the class and the factory name are this class, so a JNDI lookup of the stored
      // Reference is handed to getObjectInstance here. The wrapped factory's own names travel as
      // addresses instead.
      ref = new Reference( ConnectionFactory.class.getName(),
                           ConnectionFactory.class.getName(),
                           null );
      
      addWrappedReferences(wrappedRef, ref);
    }
    
    return ref;
  }

  /**
   * Copies every address of the wrapped Reference in order, then appends five string addresses:
   * the wrapped class name, its factory class name, and the three pacing values. With the
   * defaults, for example, the last three are "false", "10" and "1". getObjectInstance accepts
   * References naming this class or the Topic and Queue factories of this package.
   */
  protected void addWrappedReferences(Reference wrappedRef, Reference ref) {
    Enumeration enum_ = wrappedRef.getAll();
    // add properties of real CF
    for (; enum_.hasMoreElements();) {
      ref.add((RefAddr)enum_.nextElement());
    }
    
    // add additional info for later retrieval
    ref.add( new StringRefAddr( ref_WRAPPED_CF_CLASSNAME, wrappedRef.getClassName() ));
    ref.add( new StringRefAddr( ref_WRAPPED_CF_OBJECTFACTORY, wrappedRef.getFactoryClassName() ));
    
    // add adaptive pacing props
    ref.add( new StringRefAddr( ref_ENABLE_ADAPTIVE_PACING, String.valueOf(getAdaptivePacing()) ));
    ref.add( new StringRefAddr( ref_ADAPTIVE_PACING_BATCH_SIZE, String.valueOf(getAdaptivePacingBatchSize()) ));
    ref.add( new StringRefAddr( ref_ADAPTIVE_PACING_TIMER, String.valueOf(getAdaptivePacingTimer()) ));
  }

  /**
   * Retrieves the JNDI object instance, creating it if necessary. This function sets the CF state from the Reference.
   *
   * @param obj The non-null object containing or pointing to the object instance. If its a Reference, then an instance of that will be created.
   * @param name The name relative to nameCtx of the given object.
   * @param nameCtx The context relative to which the name parameter is specified.
   * @param environment The possibly null environment to be used.
   * @return The wrapping connection factory built from the Reference.
   * @exception Exception If obj is not a Reference to a known factory class, or any problems during object creation.
   */
  public Object getObjectInstance( Object obj, javax.naming.Name name,
                                   javax.naming.Context nameCtx, java.util.Hashtable environment )
      throws Exception {
    // Only a Reference is accepted; anything else falls through to the NamingException at the end.
    if (obj instanceof Reference) {
      Reference ref = (Reference)obj;

      String cls = ref.getClassName();

      // Besides this class, the check accepts the Topic and Queue factories of this package. These
      // must be subclasses, since they are assigned to a ConnectionFactory variable below. Any
      // other class name fails before any object is built.
      if (!cls.equals( ConnectionFactory.class.getName()) &&
          !cls.equals( TopicConnectionFactory.class.getName()) &&
          !cls.equals( QueueConnectionFactory.class.getName())) {
        throw new NamingException( "Unrecognized class: " + cls );
      }
      // This local cf shadows the field. It is the new wrapper being rebuilt, and cf.cf below is
      // that wrapper's wrapped factory.
      ConnectionFactory cf = null;
      // Both class-name addresses are required. Reference.get returns null for a missing type, so
      // a Reference lacking either one throws NullPointerException here.
      String wrappedRefClassName = (String) ref.get(ref_WRAPPED_CF_CLASSNAME).getContent();
      String wrappedRefObjectFactoryName = (String) ref.get(ref_WRAPPED_CF_OBJECTFACTORY).getContent();

      //build wrapper CF to hold adaptive pacing properties
      if (cls.equals( ConnectionFactory.class.getName()))
        cf = new progress.message.jclient.mp.ConnectionFactory();
      else if (cls.equals( TopicConnectionFactory.class.getName()))
        cf = new progress.message.jclient.mp.TopicConnectionFactory();
      else if (cls.equals( QueueConnectionFactory.class.getName()))
        cf = new progress.message.jclient.mp.QueueConnectionFactory();

      // build new reference with setting we want to pass on.
      Reference newRef = new Reference(wrappedRefClassName, wrappedRefObjectFactoryName, null);
      
      // Splits the stored addresses. The three pacing addresses are parsed straight into the new
      // wrapper's private fields, and the two class names are dropped. Every other address is
      // passed on in newRef, in its original order, for the wrapped factory to read.
      Enumeration enum_ = ref.getAll();
      for (; enum_.hasMoreElements();) {
        RefAddr addr = (RefAddr)enum_.nextElement();
        String type = addr.getType(); 
        if( type.equals(ref_ENABLE_ADAPTIVE_PACING) ) {
          // new Boolean(String) yields true only for "true" in any letter case. Any other text,
          // such as "yes", gives false rather than an error.
          cf.ENABLE_ADAPTIVE_PACING = (new Boolean((String)addr.getContent())).booleanValue();
        } else if ( type.equals( ref_ADAPTIVE_PACING_BATCH_SIZE) ) {
          // new Integer(String) throws NumberFormatException for text that isn't a decimal int,
          // such as "ten", and the exception propagates out of getObjectInstance. For example,
          // "25" sets the batch size to 25.
          cf.ADAPTIVE_PACING_BATCH_SIZE = (new Integer((String)addr.getContent())).intValue();
        } else if ( type.equals( ref_ADAPTIVE_PACING_TIMER) ) {
          cf.ADAPTIVE_PACING_TIMER = (new Integer((String)addr.getContent())).intValue();
        } else if ( type.equals(ref_WRAPPED_CF_CLASSNAME) ||
                    type.equals(ref_WRAPPED_CF_OBJECTFACTORY) ) {
          // Skip class names.
        } else {
          // Addresses of the wrapped factory, such as broker URL or prefetch settings, pass
          // through untouched. Only the wrapped factory interprets them.
          newRef.add(addr);
        }
      }

      // The wrapped factory is recreated last: its ObjectFactory is instantiated through the
      // no-argument constructor and given newRef. The result replaces the default wrapped factory
      // made by the no-argument wrapper constructor. A missing class, or a result not of the
      // expected wrapped type, throws out of this method.
      if (cls.equals( ConnectionFactory.class.getName()))
        cf.cf = (progress.message.jclient.ConnectionFactory)(((ObjectFactory)(Class.forName(wrappedRefObjectFactoryName).newInstance())).
                                                             getObjectInstance(newRef, name, nameCtx, environment));
      else if (cls.equals( TopicConnectionFactory.class.getName()))
        cf.cf = (progress.message.jclient.TopicConnectionFactory)(((ObjectFactory)(Class.forName(wrappedRefObjectFactoryName).newInstance())).
                                                             getObjectInstance(newRef, name, nameCtx, environment));
      else if (cls.equals( QueueConnectionFactory.class.getName()))
        cf.cf = (progress.message.jclient.QueueConnectionFactory)(((ObjectFactory)(Class.forName(wrappedRefObjectFactoryName).newInstance())).
                                                             getObjectInstance(newRef, name, nameCtx, environment));
      
      // The wrapper's pacing values come from ref, and all its other settings come from the
      // rebuilt wrapped factory.
      return cf;
    }
    // Calling obj.getClass() here needs a non-null obj; a null argument ends in
    // NullPointerException instead of this NamingException.
    throw new NamingException( "Unexpected obj type: " + obj.getClass().getName());
  }
  
  /**
   * Applies the three pacing addresses from the enumeration through the public setters and
   * consumes the enumeration fully. Class-name and all other addresses are ignored, and nothing
   * reaches the wrapped factory. Integer text that isn't numeric throws NumberFormatException.
   */
  private void setWrapperedProperties(ConnectionFactory cf, Enumeration enum_) {
    // property setters
    for (; enum_.hasMoreElements();) {
      RefAddr addr = (RefAddr)enum_.nextElement();
      String type = addr.getType(); 
      if( type.equals(ref_ENABLE_ADAPTIVE_PACING) ) {
        cf.setAdaptivePacing(new Boolean((String)addr.getContent()));
      } else if ( type.equals( ref_ADAPTIVE_PACING_BATCH_SIZE) ) {
        cf.setAdaptivePacingBatchSize(new Integer((String)addr.getContent()));
      } else if ( type.equals( ref_ADAPTIVE_PACING_TIMER) ) {
        cf.setAdaptivePacingTimer(new Integer((String)addr.getContent()));
      } else if ( type.equals(ref_WRAPPED_CF_CLASSNAME) ||
                  type.equals(ref_WRAPPED_CF_OBJECTFACTORY) ) {
        // Skip class names.
      }
    }
 
  }

  public Boolean getSelectorAtBroker() {
    if (cf != null)
      return cf.getSelectorAtBroker();
    return null;
  }

  public boolean getSequential() {
    if (cf != null)
      return cf.getSequential();
    return false;
  }

  public Boolean getSequentialBoolean() {
    if (cf != null)
      return cf.getSequentialBoolean();
    return null;
  }

  public Integer getSocketConnectTimeout() {
    if (cf != null)
      return cf.getSocketConnectTimeout();
    return null;
  }

  public Boolean getSplitMultiTopicDelivery() {
    if (cf != null)
      return cf.getSplitMultiTopicDelivery();
    return null;
  }

  public String getUrlsOrUrl() {
    if (cf != null)
      return cf.getUrlsOrUrl();
    return null;
  }

  public boolean isEnableLocalStore() {
    if (cf != null)
      return cf.isEnableLocalStore();
    return false;
  }

  public Boolean isEnableLocalStoreBoolean() {
    if (cf != null)
      return cf.isEnableLocalStoreBoolean();
    return null;
  }

  /**
   * Setters forward to the wrapped factory and are silently ignored when cf is null, so any value
   * set then is lost.
   */
  public void setApplet(java.applet.Applet applet) {
    if (cf != null)
      cf.setApplet(applet);
  }

  public void setBrokerHostName(String brokerHostName) {
    if (cf != null)
      cf.setBrokerHostName(brokerHostName);
  }

  public void setBrokerPort(int brokerPort) {
    if (cf != null)
      cf.setBrokerPort(brokerPort);
  }

  public void setBrokerProtocol(String brokerProtocol) {
    if (cf != null)
      cf.setBrokerProtocol(brokerProtocol);
  }

  public void setBrokerURL(String brokerURL) {
    if (cf != null)
      cf.setBrokerURL(brokerURL);
  }

  /**
   * The only setter here that declares JMSException. The exception comes from the wrapped factory
   * and propagates unchanged.
   */
  public void setClientID(String clientID) throws JMSException {
    if (cf != null)
      cf.setClientID(clientID);
  }

  public void setClientTransactionBufferSize(Long size) {
    if (cf != null)
      cf.setClientTransactionBufferSize(size);
  }

  public void setConnectID(String connectID) {
    if (cf != null)
      cf.setConnectID(connectID);
  }

  public void setConnectionURLs(String cnnxnURLs) {
    if (cf != null)
      cf.setConnectionURLs(cnnxnURLs);
  }

  public void setDefaultPassword(String defPassword) {
    if (cf != null)
      cf.setDefaultPassword(defPassword);
  }

  public void setDefaultTxnBatchSize(int defTxnBatchSize) {
    if (cf != null)
      cf.setDefaultTxnBatchSize(defTxnBatchSize);
  }

  public void setDefaultTxnBatchSizeInteger(Integer defTxnBatchSize) {
    if (cf != null)
      cf.setDefaultTxnBatchSizeInteger(defTxnBatchSize);
  }

  public void setDefaultUser(String defUser) {
    if (cf != null)
      cf.setDefaultUser(defUser);
  }

  public void setDurableMessageOrder(Boolean durableMessageOrder) {
    if (cf != null)
      cf.setDurableMessageOrder(durableMessageOrder);
  }

  public void setEnableLocalStore(boolean enableLocalStore) {
    if (cf != null)
      cf.setEnableLocalStore(enableLocalStore);
  }

  public void setEnableLocalStoreBoolean(Boolean enableLocalStore) {
    if (cf != null)
      cf.setEnableLocalStoreBoolean(enableLocalStore);
  }

  public void setFaultTolerant(Boolean faultTolerant) {
    if (cf != null)
      cf.setFaultTolerant(faultTolerant);
  }

  public void setFaultTolerantReconnectTimeout(Integer faultTolerantReconnectTimeout) {
    if (cf != null)
      cf.setFaultTolerantReconnectTimeout(faultTolerantReconnectTimeout);
  }

  public void setFlowToDisk(Integer flowToDisk) {
    if (cf != null)
      cf.setFlowToDisk(flowToDisk);
  }

  public void setInitialConnectTimeout(Integer initialConnectTimeout) {
    if (cf != null)
      cf.setInitialConnectTimeout(initialConnectTimeout);
  }

  public void setLoadBalancing(boolean loadBalancing) {
    if (cf != null)
      cf.setLoadBalancing(loadBalancing);
  }

  public void setLoadBalancingBoolean(Boolean loadBalancing) {
    if (cf != null)
      cf.setLoadBalancingBoolean(loadBalancing);
  }

  public void setLocalStoreDirectory(String localStoreDirectory) {
    if (cf != null)
      cf.setLocalStoreDirectory(localStoreDirectory);
  }

  public void setLocalStoreSize(long localStoreSize) {
    if (cf != null)
      cf.setLocalStoreSize(localStoreSize);
  }

  public void setLocalStoreSizeLong(Long localStoreSize) {
    if (cf != null)
      cf.setLocalStoreSizeLong(localStoreSize);
  }

  public void setLocalStoreWaitTime(Integer localStoreWaitTime) {
    if (cf != null)
      cf.setLocalStoreWaitTime(localStoreWaitTime);
  }

  public void setLoginSPI(String loginSPI) {
    if (cf != null)
      cf.setLoginSPI(loginSPI);
  }

  public void setMaxDeliveryCount(Integer maxDeliveryCount) {
    if (cf != null)
      cf.setMaxDeliveryCount(maxDeliveryCount);
  }

  public void setMonitorInterval(Integer monitorInterval) {
    if (cf != null)
      cf.setMonitorInterval(monitorInterval);
  }

  public void setPersistentDelivery(boolean persistentDelivery) {
    if (cf != null)
      cf.setPersistentDelivery(persistentDelivery);
  }

  public void setPersistentDeliveryBoolean(Boolean persistentDelivery) {
    if (cf != null)
      cf.setPersistentDeliveryBoolean(persistentDelivery);
  }

  public void setPingInterval(long pingInterval) {
    if (cf != null)
      cf.setPingInterval(pingInterval);
  }

  public void setPingIntervalLong(Long pingInterval) {
    if (cf != null)
      cf.setPingIntervalLong(pingInterval);
  }

  public void setPrefetchCount(int prefetchCount) {
    if (cf != null)
      cf.setPrefetchCount(prefetchCount);
  }

  public void setPrefetchCountInteger(Integer prefetchCount) {
    if (cf != null)
      cf.setPrefetchCountInteger(prefetchCount);
  }

  public void setPrefetchThreshold(int prefetchThreshold) {
    if (cf != null)
      cf.setPrefetchThreshold(prefetchThreshold);
  }

  public void setPrefetchThresholdInteger(Integer prefetchThreshold) {
    if (cf != null)
      cf.setPrefetchThresholdInteger(prefetchThreshold);
  }

  public void setQopCacheSize(Integer qopCacheSize) {
    if (cf != null)
      cf.setQopCacheSize(qopCacheSize);
  }

  public void setReconnectInterval(int reconnectInterval) {
    if (cf != null)
      cf.setReconnectInterval(reconnectInterval);
  }

  public void setReconnectIntervalInteger(Integer reconnectInterval) {
    if (cf != null)
      cf.setReconnectIntervalInteger(reconnectInterval);
  }

  public void setReconnectTimeout(int reconnectTimeout) {
    if (cf != null)
      cf.setReconnectTimeout(reconnectTimeout);
  }

  public void setReconnectTimeoutInteger(Integer reconnectTimeout) {
    if (cf != null)
      cf.setReconnectTimeoutInteger(reconnectTimeout);
  }

  public void setSelectorAtBroker(Boolean selectorAtBroker) {
    if (cf != null)
      cf.setSelectorAtBroker(selectorAtBroker);
  }

  public void setSequential(boolean sequential) {
    if (cf != null)
      cf.setSequential(sequential);
  }

  public void setSequentialBoolean(Boolean sequential) {
    if (cf != null)
      cf.setSequentialBoolean(sequential);
  }

  public void setSocketConnectTimeout(Integer socketConnectTimeout) {
    if (cf != null)
      cf.setSocketConnectTimeout(socketConnectTimeout);
  }

  public void setSplitMultiTopicDelivery(Boolean splitMultiTopicDelivery) {
    if (cf != null)
      cf.setSplitMultiTopicDelivery(splitMultiTopicDelivery);
  }

  // ie. supportting fields and methods for adaptive pacing
  private boolean ENABLE_ADAPTIVE_PACING = false;
  /**
   * Defaults apply until a setter or a Reference supplies values: pacing off, batch size 10, timer
   * 1. They live on the wrapper, not the wrapped factory. createConnection copies them into each
   * connection, and addWrappedReferences writes them into the Reference.
   */
  private int ADAPTIVE_PACING_BATCH_SIZE = 10;
  private int ADAPTIVE_PACING_TIMER = 1;

  /**
   * Unboxes its argument, so passing null throws NullPointerException. The same holds for the
   * timer and batch-size setters.
   */
  public void setAdaptivePacing(Boolean enable_) { ENABLE_ADAPTIVE_PACING= enable_; } 
  public boolean getAdaptivePacing() { return ENABLE_ADAPTIVE_PACING; }
  public Boolean getAdaptivePacingBoolean() {return new Boolean(ENABLE_ADAPTIVE_PACING); }

  public void setAdaptivePacingTimer(Integer timer_) {  ADAPTIVE_PACING_TIMER= timer_; } 
  public int  getAdaptivePacingTimer() { return ADAPTIVE_PACING_TIMER; }
  public Integer getAdaptivePacingTimerInteger() {  return new Integer(ADAPTIVE_PACING_TIMER); } 

  public void setAdaptivePacingBatchSize(Integer batchSize_) {  ADAPTIVE_PACING_BATCH_SIZE= batchSize_; } 
  public int  getAdaptivePacingBatchSize() { return ADAPTIVE_PACING_BATCH_SIZE; }
  public Integer getAdaptivePacingBatchSizeInteger() {  return new Integer(ADAPTIVE_PACING_BATCH_SIZE); } 
  
  private static final DecimalFormat dFormat = new DecimalFormat("0");

  /**
   * Default serialization only: cf and the three pacing fields are written and read as they stand.
   * The wrapped factory must itself be serializable for this object to serialize.
   */
  private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException {
    s.defaultReadObject();
  }

  private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException {
    s.defaultWriteObject();
  }
  /**
   * Replaces the wrapped factory without touching the pacing fields. Passing null makes every
   * delegating getter return its null, -1 or false default, every delegating setter a no-op, and
   * createConnection return null.
   */
  protected void setConnectionFactory(progress.message.jclient.ConnectionFactory connectionFactory) {
    cf = connectionFactory;
  }
}
