/*
 * Stand-in for the broker's client library, which no registry serves: it holds only the members
 * this project calls and hands the messaging to an embedded or remote ActiveMQ 5 broker.
 */
package progress.message.jclient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageListener;

import org.apache.activemq.ActiveMQMessageConsumer;

/**
 * Hands out an ActiveMQ session, consumer or received message as a proxy that also implements
 * this library's QueueSession, MessageConsumer or Message, and forwards every JMS call to it.
 * Consumers a session creates are wrapped in turn, and so are the messages a consumer delivers,
 * by receive or to its MessageListener.
 */
class Forwarder implements InvocationHandler {

  private final Object m_target;
  private MessageListener m_listener;
  private Integer m_prefetchCount;
  private int m_prefetchThreshold;

  private Forwarder(Object target) {
    m_target = target;
  }

  /**
   * A proxy with every javax.jms interface of the target and the given one of this library.
   */
  static Object wrap(Object target, Class type) {
    Set<Class> types = new LinkedHashSet<Class>();
    for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Class i : c.getInterfaces()) {
        if (i.getName().startsWith("javax.jms."))
          types.add(i);
      }
    }
    types.add(type);
    return Proxy.newProxyInstance(type.getClassLoader(), types.toArray(new Class[0]), new Forwarder(target));
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String name = method.getName();
    if (m_target instanceof javax.jms.Message && name.equals("getBodySize"))
      return Integer.valueOf(getBodySize((javax.jms.Message) m_target));
    if (m_target instanceof javax.jms.MessageConsumer) {
      if (name.equals("getMessageListener"))
        return m_listener;
      if (name.equals("setMessageListener")) {
        m_listener = (MessageListener) args[0];
        args = new Object[] { (m_listener == null) ? null : new Delivery(m_listener) };
      }
      if (name.equals("getPrefetchCount"))
        return (m_prefetchCount != null) ? m_prefetchCount : Integer.valueOf(((ActiveMQMessageConsumer) m_target).getPrefetchNumber());
      if (name.equals("setPrefetchCount")) {
        m_prefetchCount = (Integer) args[0];
        return null;
      }
      if (name.equals("getPrefetchThreshold"))
        return Integer.valueOf(m_prefetchThreshold);
      if (name.equals("setPrefetchThreshold")) {
        m_prefetchThreshold = ((Integer) args[0]).intValue();
        return null;
      }
    }
    Object result;
    try {
      result = method.invoke(m_target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    if (result instanceof javax.jms.MessageConsumer)
      return wrap(result, MessageConsumer.class);
    if (result instanceof javax.jms.Message && m_target instanceof javax.jms.MessageConsumer)
      return wrap(result, Message.class);
    return result;
  }

  /**
   * A BytesMessage's body length; for other messages the size of their marshalled body, taken
   * from a copy so the message itself is left as it is.
   */
  private static int getBodySize(javax.jms.Message msg) throws JMSException {
    if (msg instanceof BytesMessage)
      return (int) ((BytesMessage) msg).getBodyLength();
    org.apache.activemq.command.Message copy = ((org.apache.activemq.command.Message) msg).copy();
    copy.storeContent();
    return (copy.getContent() == null) ? 0 : copy.getContent().getLength();
  }

  /** Hands each delivered message to the listener as this library's Message. */
  private static class Delivery implements MessageListener {
    private final MessageListener m_listener;

    Delivery(MessageListener listener) {
      m_listener = listener;
    }

    public void onMessage(javax.jms.Message msg) {
      m_listener.onMessage((javax.jms.Message) wrap(msg, Message.class));
    }
  }
}
