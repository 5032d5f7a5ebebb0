/*
 * Receives large payloads that arrive as numbered JMS messages on one topic and puts them back
 * together as per-stream objects for a reader thread. The JMS delivery thread passes each message
 * through onMessage to processMessage, which reads the stream id, sequence number, timestamp and
 * flags. It then adds the segment to a LargeInputStream held in ActiveStreams, starts a new one,
 * or counts it against a DiscardStream and reports it to the registered listener. A reader takes
 * streams with getNextStream or getNextFullStream and must call releaseStream before asking again.
 * One SizeLimiter is shared by every stream and caps read-ahead bytes; onMessage holds the
 * delivery thread while it is full, and close or a dropped connection wakes all waiters.
 */
package com.bradetec.stream.impl;

import com.bradetec.stream.SonicInputStreamController;
import com.bradetec.stream.SonicStream;
import com.bradetec.stream.SonicStreamException;
import com.bradetec.stream.SonicStreamExceptionListener;
import com.bradetec.stream.StreamStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Holds at most one handed-out stream at a time in m_currentStream; every other tracked stream
 * waits in ActiveStreams until a reader takes it.
 */
public class LargeInputStreamController implements SonicInputStreamController, ExceptionListener, MessageListener {

  /**
   * Filled only by setDebug; turning on level 2 also turns on level 1.
   */
  private boolean DEBUG1;//true - basic information
  private boolean DEBUG2;//true - maximum information
  private String m_debugName;//the controller's name used for debugging

  private Connection m_con;//connection
  private String m_appName;//owner of this controller

  private Session m_sendSession;//session for creating and sending messages
  private Session m_receiveSession;//session for creating a message listener
  private MessageProducer m_producer;//for sending notifications
  private MessageConsumer m_consumer;//used to register message listener
 
  private SonicStreamExceptionListener m_errorListener;//to notify creator of stream exceptions

  /**
   * Read-ahead limit in bytes, derived from a property given in kilobytes: a setting of 64 gives
   * 65536.
   */
  private long m_windowSize;//size of read-ahead window (bytes)
  /**
   * The same limiter is handed to every LargeInputStream built here, and it is also the monitor
   * that onMessage waits on and that close and onException notify.
   */
  private SizeLimiter m_sizeLimiter;//to limit the number of bytes that can be read-ahead
 
  private String m_streamTopic;
  private Destination m_streamDest;//topic for obtaining stream
  private String m_defaultNotifyTopic;
  private Destination m_defaultNotifyDest;

  /**
   * The property is given in seconds and multiplied by 1000 in the constructor, so a setting of 30
   * becomes 30000 ms.
   */
  private long m_segmentTimeout;//number of msec that a stream will wait for a new segment (x1000)  
  private int m_producerDeliveryMode;//non-persistent or persistent
  /**
   * Volatile because the reader, the JMS delivery thread and the exception thread each read these
   * flags.
   */
  private volatile boolean m_closed = false;
  private volatile boolean m_connectionDropped = false;
  private ActiveStreams m_activeStreams = new ActiveStreams();
  /**
   * The stream last returned to the reader; getNextStream and getNextFullStream refuse to run
   * until it is released.
   */
  private LargeInputStream m_currentStream;
  /**
   * Maps a stream id to the DiscardStream that counts its undeliverable segments; only
   * processMessage reads or changes it, so only the delivery thread uses it.
   */
  private HashMap m_discardingStreams = new HashMap();
    
  /**
  * Constructor for LargeInputStreamController
  * @param prop hashtable containing the value of each property
  * @param con the connection
  * @exception SonicStreamException
  */
  public LargeInputStreamController(Hashtable prop, Connection con) throws SonicStreamException {
    // With no explicit destinations, both topics come from the property table.
    this(prop,con,null,null);
  }

  /**
  * Constructor for LargeInputStreamController
  * @param prop hashtable containing the value of each property
  * @param con the connection
  * @param streamDest the destination for obtaining the incoming stream, or null
  * @param notifyDest the destination for sending notifications or null
  * @exception SonicStreamException
  */ 
  public LargeInputStreamController(Hashtable prop, Connection con, Destination streamDest, Destination notifyDest) throws SonicStreamException {
    try {
      m_debugName = "LargeInputStreamController";
    
      // An explicit destination wins and must be a Topic because of the cast. Otherwise a named
      // topic is required unless the temporary-topic flag is set, in which case m_streamTopic
      // stays null and a temporary topic is created below.
      m_streamDest = streamDest;
      if (m_streamDest != null) {
        m_streamTopic = ((Topic)m_streamDest).getTopicName();
      } else  if ((Boolean)prop.get("UseTempStreamTopicProperty") != true) {
        m_streamTopic = (String)prop.get("StreamTopicProperty");
        if (m_streamTopic == null) {
          throw Util.createStreamException("Stream topic is missing", 8);
        }
      }  
      
      m_defaultNotifyDest = notifyDest;
      if (m_defaultNotifyDest != null) {
        m_defaultNotifyTopic = ((Topic)m_defaultNotifyDest).getTopicName();
      } else {  
        // May remain null; the no-stream sendNotification then fails with code 1.
        m_defaultNotifyTopic = (String)prop.get("StreamNotifictionTopicProperty");
      }    
      m_appName =  (String)prop.get("ApplicationNameProperty");        
      m_segmentTimeout = ((Integer)prop.get("SegmentTimeoutProperty")).intValue();  
      m_segmentTimeout *= 1000;
        
      // The 1024L makes the product a long, so large window settings do not overflow int
      // arithmetic.
      m_windowSize = ((Integer)prop.get("ReadaheadWindowSizeProperty")).intValue() * 1024L;        
      m_sizeLimiter = new SizeLimiter(m_windowSize);
    
      m_producerDeliveryMode = ((Integer)prop.get("DeliveryModeProperty")).intValue();
      setDebug(((Integer)prop.get("DebugFlagsProperty")).intValue());
         
      // Registered before any session exists, so failures during setup and later ones reach
      // onException.
      con.setExceptionListener(this);
    //separate sessions for sending notifications and for receiving stream segments
      m_sendSession = ((progress.message.jclient.Connection)con).createSession(
            false, Session.DUPS_OK_ACKNOWLEDGE, m_appName + "-InSend(Stream)");        
      if (m_defaultNotifyDest == null && m_defaultNotifyTopic != null) {
        m_defaultNotifyDest = m_sendSession.createTopic(m_defaultNotifyTopic);
      }  
      // Created with no destination so each send can name its own, since every stream may reply to
      // a different sender destination.
      m_producer = m_sendSession.createProducer(null);
    
      m_receiveSession = ((progress.message.jclient.Connection)con).createSession( 
            false, Session.DUPS_OK_ACKNOWLEDGE, m_appName + "-InReceive(Stream)");  
      // The receive session creates the topic here because the consumer below is built on that
      // session.
      if (m_streamDest == null) {
        if (m_streamTopic != null) {
          m_streamDest = m_receiveSession.createTopic(m_streamTopic);
        } else {
          m_streamDest = m_receiveSession.createTemporaryTopic();
        }
      }  
      // The listener is set before con.start, so no segment is delivered without a handler.
      // Because delivery may begin before the constructor returns, every field processMessage uses
      // is set before this point.
      m_consumer = m_receiveSession.createConsumer(m_streamDest);
      m_consumer.setMessageListener(this);
      con.start();
        
      if (DEBUG1) {
        debug("created; m_streamDest= " + m_streamDest);
        debug("created; m_streamTopic= " + m_streamTopic); 
        debug("created; m_defaultNotifyDest= " + m_defaultNotifyDest);
        debug("created; m_defaultNotifyTopic= " + m_defaultNotifyTopic);
        debug("created; m_appName= " + m_appName);
        debug("created; m_segmentTimeout(msec)= " + m_segmentTimeout);
        debug("created; m_windowSize(bytes)= " + m_windowSize);
      }   
      
    } catch (JMSException ex) {
      // The caller gets no controller to close, so the sessions made so far are closed here.
      try {
        if (m_sendSession != null) {
          m_sendSession.close();
        }
        if (m_receiveSession != null) {
          m_receiveSession.close();
        }
      } catch (JMSException ignore) {
      }
      throw Util.createStreamException(ex, "Initialization failed ");
    }  
  }    

  public void registerExceptionListener(SonicStreamExceptionListener listener) {
    m_errorListener = listener;
  }   
  
  /**
   * Sends to whatever destination the stream reports. For a DiscardStream this is the JMSReplyTo
   * of the segment that created it.
   */
  public void sendNotification(SonicStream stream, Message message) throws SonicStreamException {
    try {
      Destination dest = stream.getNotificationDestination();
      if (DEBUG1) {
        debug("StreamId " + stream.getStreamId() + " Sending notification to sender; dest= " + dest + "\n" + Util.getPropValues(message));
      }    
      // Default priority and time-to-live, which in JMS means the notification never expires.
      m_producer.send(dest, message, m_producerDeliveryMode, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
    } catch (JMSException ex) {
      throw Util.createStreamException(ex, "Failed to send message");
    }  
  }    

  public void sendNotification(Message message) throws SonicStreamException {
    try {
      if (DEBUG1) {
        debug("Stream=null;  Sending notification to sender; dest= " + m_defaultNotifyDest + "\n" + Util.getPropValues(message));
      }      
      if (m_defaultNotifyDest == null) {
        throw Util.createStreamException("can't send notification; default notification destination is not specified", 1);
      }  
      m_producer.send(m_defaultNotifyDest, message, m_producerDeliveryMode, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
    } catch (JMSException ex) {
      throw Util.createStreamException(ex, "Failed to send message");
    }  
  }

  public Message buildSenderNotification(int notifyType, SonicStreamException stex) throws SonicStreamException {
    return buildSenderNotification(notifyType, null, stex);
  }
     
  
  /**
   * Builds a text message whose body is left empty. Every notice carries the stream id (when a
   * stream is given), the type and this receiver's name. Types 3 and 4 also carry error details,
   * and type 4 also names this controller's stream destination as reply-to so the sender knows
   * where to send segments; any other type returns after the common properties.
   */
  public Message buildSenderNotification(int notifyType, SonicStream stream, SonicStreamException stex) throws SonicStreamException {
    Message mess = null;
    try {
      mess = m_sendSession.createTextMessage();
      if (stream != null) {
        mess.setStringProperty("SonicStream_streamId", stream.getStreamId());
      }  
      mess.setIntProperty("SonicSteam_notifyType", notifyType);
      mess.setStringProperty("SonicStream_receiverName", m_appName);
      switch (notifyType) {
      case 3:
        break;
      case 4:
        mess.setJMSReplyTo(m_streamDest);
        break;
      default:  
        return mess;
      }
      int recvErrCode = 0;
      String recvErrMsg = null;
      if (stream != null) {
        // The stream's status is cast to LSStatus, the type DiscardStream uses, so a stream with a
        // different status type fails here.
        recvErrCode = ((LSStatus)stream.getStreamStatus()).getErrorCode();
        recvErrMsg = ((LSStatus)stream.getStreamStatus()).getErrorMsg();
      }
  //if stream is specified and stex is specified, the latter value takes presedence  
      if (stex != null) {
        recvErrCode = stex.getErrorCode();
        recvErrMsg = stex.getMessage();
      }  
      // A zero code and a null message are left out rather than written as empty properties.
      if (recvErrCode != 0) {
        mess.setIntProperty("SonicStream_receiverErrorCode", recvErrCode);
      }
      if (recvErrMsg != null) {
        mess.setStringProperty("SonicStream_receiverErrorMsg", recvErrMsg);
      }  
    } catch (JMSException ex) {
      throw Util.createStreamException(ex, "Failed to create notification message for sender");
    }  
    return mess;
  }  

  /**
   * The timeout is in seconds; multiplying by 1000 makes 5 into 5000 ms, and zero or less waits
   * with no limit. On timeout null is stored and returned, which leaves the reader free to call
   * again.
   */
  public SonicStream getNextStream(long timeout) throws SonicStreamException {
    checkState();
    checkCurrentStream();
    m_currentStream = m_activeStreams.waitStream(timeout*1000);
    return m_currentStream;
  }  

  /**
   * Like getNextStream but only returns streams with every segment received; it fails at once if
   * the read-ahead window is already full.
   */
  public SonicStream getNextFullStream(long timeout) throws SonicStreamException {
    checkState();
    checkCurrentStream();
    m_currentStream = m_activeStreams.waitFullStream(timeout*1000);
    return m_currentStream;
  }

  public boolean isFullStreamAvailable() throws SonicStreamException {
    checkState();
    return (m_activeStreams.getCountFullStreams() > 0);
  }  
  /**
   * Counts every tracked stream, including one already handed to the reader, which stays in the
   * map until released.
   */
  public boolean isPartStreamAvailable() throws SonicStreamException {
    checkState();
    return (m_activeStreams.getCountAllStreams() > 0);
  }

  public void releaseStream(SonicStream stream) throws SonicStreamException {
    // Only the stream currently held is released; any other argument, including a stale one, is
    // ignored.
    if (stream == null || m_currentStream != stream) {
      return;
    }  
    // Passing the timestamp means a newer instance with the same id, started by a restart, is not
    // removed by this release.
    m_activeStreams.remove(stream.getStreamId(), ((LargeInputStream)stream).getTimeStamp());
    m_currentStream.close();  
    m_currentStream = null;  
    if (DEBUG1) {
      debug("Closed " + stream.toString());
    }  
  }  

  /**
   * Setting m_closed first means every thread woken below sees it in checkState or in the
   * onMessage loop and stops. Streams are closed from a copied map so the lock is not held while
   * closing, and failures are ignored so the sessions are still closed. The connection belongs to
   * the caller and is not closed here.
   */
  public void close() throws SonicStreamException {
    if (m_closed) {
      return;
    }
    m_closed = true;    
    m_activeStreams.notifyWaiters();
    synchronized(m_sizeLimiter) {
      m_sizeLimiter.notifyAll();
    }  
    Collection vals = m_activeStreams.getAllStreams().values();
    for (Iterator it = vals.iterator(); it.hasNext(); ) {
      LargeInputStream stream = (LargeInputStream)it.next();
      try {
        stream.close();
      } catch (SonicStreamException ex) {
      }
    }
    try {
      m_sendSession.close();
    } catch (JMSException ex) {
    }
    try {
      m_receiveSession.close();
    } catch (JMSException ex) {
    }  
  }  

  public Destination getStreamDestination() {
    return m_streamDest;
  }

  public Destination getNotificationDestination() {
    return m_defaultNotifyDest;
  }  

//JMS ExceptionListener 
  public void onException(JMSException ex) {
    if (DEBUG1) {
      debug("onException " + ex.toString());
    }
    SonicStreamException stex = Util.createStreamException(ex);
    // Code 7 is treated as a dropped connection: the flag makes checkState fail with that code,
    // and the wake-ups free readers and the blocked delivery thread.
    if (stex.getErrorCode() == 7) {
      m_connectionDropped = true;
      m_activeStreams.notifyWaiters();
      synchronized(m_sizeLimiter) {
        m_sizeLimiter.notifyAll();
      }
    }  
    // The error is saved in the current stream so its reader sees it too; the field is read once,
    // since the reader may release the stream meanwhile.
    LargeInputStream current = m_currentStream;
    if (current != null) {
      current.saveError(stex);
    }    
    // The listener gets the stream as it was read above, which may be null.
    notifyErrorListener(current, stex);
  }

//JMS MesageListener
  public void onMessage(Message mess) {
    processMessage(mess);
    if (!m_sizeLimiter.hasRoom(0)) {
      //notify any threads waiting on a partial stream that one is available
      m_activeStreams.notifyWaiters();
    }
    synchronized(m_sizeLimiter) {
      // This loop holds the JMS delivery thread while the read-ahead window is full, so no further
      // segment is taken until a reader frees room; it ends early only once the controller is
      // closed or the connection drops, checked before each wait as well, since their wake-up
      // may come before this thread gets here. An interrupt just resumes waiting.
      while(m_sizeLimiter.hasRoom(0) == false && !m_closed && !m_connectionDropped) {
        if (DEBUG1) {
          debug("Limiter: currentSize= " + m_sizeLimiter.getSize() + "; count= " + m_sizeLimiter.getCount() + " maxSize= " + m_sizeLimiter.getMaxSize());
        } 
        try {  
          m_sizeLimiter.wait();
          if (m_closed || m_connectionDropped) {
            break;
          }  
        } catch (InterruptedException ex) {
        }  
      }
    }
  }

//Internal. Stream message (called back in event thred)
  public void processMessage(Message mess) {
    SonicStreamException stex = null;
    Destination notifyDest = null;
    String streamId = null;
    long segno = 0;
    int msgflags = 0;
    int msglen = 0;
    long timestamp = 0;
    try {
      streamId = mess.getStringProperty("SonicStream_streamId");
      segno = mess.getLongProperty("SonicStreamX_seq");
      if (segno > 0 && checkMessageType(mess) == false) {
        stex = Util.createStreamException("Detected wrong message type for incoming segment. Expecting BytesMessage.", 1);
        notifyErrorListener(stex);
        return;
      }
      timestamp = mess.getLongProperty("SonicStreamX_timestamp");
      // Flags and body size are optional; if either read fails it stays 0. The body size is used
      // only in debug output.
      try {
        msgflags = mess.getIntProperty("SonicStreamX_flags");
      } catch (Exception ex) {
      } 
      try {
        msglen = ((progress.message.jclient.Message)mess).getBodySize();
      } catch (Exception ex) {
      }  
      if (streamId == null) {
        stex = Util.createStreamException("Received message with missing streamId; message discarded", 8);
        notifyErrorListener(stex);
        return;
      } 
      // A missing long property reads as 0, and 0 is rejected because the timestamp tells apart
      // instances that share one stream id.
      if (timestamp == 0) {
        stex = Util.createStreamException("Received message with missing timestamp; message discarded", 8);
        notifyErrorListener(stex);
        return;
      }
    } catch (JMSException ex) {
      stex = Util.createStreamException(ex,"Error extracting stream properties from incoming message"); 
      notifyErrorListener(stex);
      return;
    } catch (NumberFormatException ex) {
      stex = Util.createStreamException("Error extracting properties from incoming stream message", 8, ex);
      notifyErrorListener(stex);
      return;
    }   
    if (DEBUG2) {
      debug("Stream " + streamId + " seg= " + segno);
    } 
    // Looked up before the reply-to is read, since every path below needs both.
    LargeInputStream stream = m_activeStreams.get(streamId);    
    try {
      try {
        notifyDest = mess.getJMSReplyTo();
      } catch (JMSException ex) {
        stex = Util.createStreamException(ex,"Error getting JMSReplyTo");
        notifyErrorListener(stex);
        return;
      }
      
      if (stream == null) {
        if (segno > 0) {
        //stream not exist. if stream end discard (probably already closed)
          if ((msgflags & 1) > 0) {
            if (DEBUG1) {
              debug("Received stream end; stream probably closed; discarding");
            }
            return;  
          }
        //segment for nonexisting stream. This is an error 
          DiscardStream discard = (DiscardStream)m_discardingStreams.get(streamId);
          // Only the first stray segment for an id is reported, with code 3. The DiscardStream is
          // passed along so the listener can reach the sender through its notification
          // destination; later strays only raise its count.
          if (discard == null) {
            String txt  = " Received segment " + segno + " for stream " + streamId + " ; stream does not exist; msg discarded";
            if (DEBUG1) {
              debug(txt);
            }  
            DiscardStream newDiscard = new DiscardStream(streamId, notifyDest);
            m_discardingStreams.put(streamId, newDiscard);
            notifyErrorListener(newDiscard, Util.createStreamException(txt, 3));
          } else {
            discard.onNewSegment(segno, mess);
          }
          return;  
        } else { //segno == 0
        //could be initial or duplicate stream received
          DiscardStream discard = (DiscardStream)m_discardingStreams.remove(streamId);
          if (DEBUG1 && discard != null) {
            debug("DiscardStream For " + streamId + " discarded " + discard.getStreamStatus().getSegmentsDiscarded());
          }  
          stream = new LargeInputStream(streamId, timestamp, this, mess, notifyDest, m_segmentTimeout, m_sizeLimiter);
          stream.setDebug(DEBUG1, DEBUG2);
          if (DEBUG1) {
            debug("New Stream: segment " + segno + " for stream " + streamId + " bodysize= " + msglen + " flags= " + msgflags + " numStreams= " + m_activeStreams.getCountAllStreams());
          }  
          if (DEBUG1) {
            debug(" stream " + streamId + " notifyDest= " + notifyDest);
          }  
        //if the current stream is not yet complete, mark it as incomplete and drop it
          synchronized(m_activeStreams) {
            if (m_currentStream != null && m_currentStream.isFullStreamAvailable() == false) {
              m_currentStream.saveError(Util.createStreamException("Incomplete Stream; closing", 4));
              m_activeStreams.remove(m_currentStream.getStreamId(), m_currentStream.getTimeStamp());
            }        
            m_activeStreams.add(streamId, stream);
          }
        }
      } else { //stream exists
        // The same timestamp means the same instance, so the segment is simply added to it.
        if (stream.getTimeStamp() == timestamp) {
          stream.onNewSegment(segno, mess);
          if (DEBUG2) {
            debug("Existing Stream: segment " + segno + " for stream " + streamId + " bodysize= " + msglen + " flags= " + msgflags);
          }
        } else {
      //it is possible that the stream is closed and a new version (segno==0) immediately
      //restarts before we have a chance to process release for the prior stream.
      //that will cause stream incomplete errors    
          if (segno != 0 || stream.isFullStreamAvailable()) {
            DiscardStream discard = (DiscardStream)m_discardingStreams.get(streamId);
            if (discard == null) {
              String txt  = " Received segment " + segno + " for stream " + streamId + " ; duplicate stream; msg discarded";
              if (DEBUG1) {
                debug(txt);
              }  
              DiscardStream newDiscard = new DiscardStream(streamId, notifyDest);
              m_discardingStreams.put(streamId, newDiscard);
              notifyErrorListener(newDiscard, Util.createStreamException(txt, 5));
              return;
            } else {
              discard.onNewSegment(segno, mess);
              return;
            }  
          }
          synchronized(m_activeStreams) {
            stream.saveError(Util.createStreamException("Incomplete Stream; closing", 4));
            m_activeStreams.remove(stream.getStreamId(), stream.getTimeStamp());
            // A stream the reader holds is left open for releaseStream to close; its later release
            // carries the old timestamp, so remove ignores it.
            if (stream != m_currentStream) {
              stream.close();
            }        
            stream = new LargeInputStream(streamId, timestamp, this, mess, notifyDest, m_segmentTimeout, m_sizeLimiter);
            stream.setDebug(DEBUG1, DEBUG2);
            m_activeStreams.add(streamId, stream);
            if (DEBUG1) {
              debug("Restarted Stream: segment " + segno + " for stream " + stream.toString() + " bodysize= " + msglen + " flags= " + msgflags + " numStreams= " + m_activeStreams.getCountAllStreams());
            }  
          } 
        } 
      }  
      // Runs after each add, restart or new stream; discard paths return earlier. moveToFull does
      // nothing if the stream is not in the partial list, so repeat calls and handed-out streams
      // are harmless.
      if (stream.isFullStreamAvailable()) {
        m_activeStreams.moveToFull(stream);
        if (DEBUG2) {
          debug("All segments received: id= " + streamId + " lastSegment= " + segno);
        }
      }  
    } catch (SonicStreamException ex) {
      // Failures while building or feeding a stream are reported with no stream attached.
      notifyErrorListener(null, ex);
    }
  }

  private void setDebug(int flags) {
    DEBUG1 = false;
    DEBUG2 = false;
    // Any set bit in the mask enables the level; level 2 forces level 1 on as well.
    if ((flags & Util.DEBUG_LEVEL1) > 0) {
      DEBUG1 = true;
    }
    if ((flags & Util.DEBUG_LEVEL2) > 0) {
      DEBUG2 = true;
      DEBUG1 = true;
    }
  }  

  private void debug(String info) {
    Util.debug(m_debugName, info);
  }
  
  private void checkCurrentStream() throws SonicStreamException {
    if (m_currentStream != null) {
      throw Util.createStreamException("In order to get the next stream, the stream with the following id: " + m_currentStream.getStreamId() + " must be released", 1);
    }
  }
  
  /**
   * Closing is checked first, so after both events the reader sees code 1 rather than 7.
   */
  private void checkState() throws SonicStreamException {
    if (m_closed) {
      throw new SonicStreamException("Controller has been closed", 1);
    }  
    if (m_connectionDropped) {
      throw new SonicStreamException("Controller has been closed", 7);
    }  
  }  

  private boolean checkMessageType(Message msg) {
    // Only BytesMessage is accepted for data segments; sequence 0 skips this check in
    // processMessage.
    if (msg instanceof BytesMessage) {
      return true;
    }  
    return false;
  }

  private void notifyErrorListener(SonicStream stream, SonicStreamException ex) {
    if (DEBUG1) {
      debug(" NotifyListener: got exception " + ex.toString() + 
        (m_errorListener != null ? " ;calling StreamExceptionListener " : ""));
    }  
    // Runs the listener on the calling thread, which is the delivery thread or the JMS exception
    // thread.
    if (m_errorListener != null) {
      m_errorListener.onStreamException(stream, ex);
    }  
  }
  
  private void notifyErrorListener(SonicStreamException ex) {
    notifyErrorListener(null, ex);
  }

  /**
   * Every tracked stream is in m_allStreams. A waiting stream is also in exactly one of the two
   * lists; once waitStream hands it out it leaves the lists but stays in the map, so later
   * segments still reach it until remove.
   */
  private class ActiveStreams {
  
    HashMap m_allStreams = new HashMap(); //<String, LargeInputStream>
    ArrayList m_partStreams = new ArrayList(); //<LargeInputStream>
    ArrayList m_fullStreams = new ArrayList(); //<LargeInputStream>
    
    ActiveStreams() {
    }  
        
    /**
     * Takes complete streams before partial ones, oldest first. checkState runs after every
     * wake-up, so close or a dropped connection ends the wait with an exception. Waiting with no
     * limit ends once any stream exists; if none is in either list, the timed loop is skipped and
     * null is returned.
     */
    private synchronized LargeInputStream waitStream(long timeout) throws SonicStreamException {
      try {
        
        if (timeout <= 0) {
          while (m_allStreams.isEmpty()) {
            wait();
            checkState();
          }  
          if (!m_fullStreams.isEmpty()) {
            return (LargeInputStream)m_fullStreams.remove(0);
          } else if (!m_partStreams.isEmpty()) {
            return (LargeInputStream)m_partStreams.remove(0);
          }  
        }  
        long last = System.currentTimeMillis();
        long remaining = timeout;
        // Each pass takes the time slept off the rest: with 5000 ms and a wake-up after 1200 ms,
        // 3800 ms remain. An early notify therefore does not restart the full timeout.
        while (m_allStreams.isEmpty() && remaining > 0) {
          wait(remaining);
          checkState();
          long current = System.currentTimeMillis();
          remaining -= (current - last);
          last = current;
        }  
      } catch (InterruptedException ex){
        
        // An interrupted reader gets code 9 rather than a silent null.
        throw Util.createStreamException("Thread Interrupted ", 9, ex);
      }  
      if (!m_fullStreams.isEmpty()) {
        return (LargeInputStream)m_fullStreams.remove(0);
      }  
      if (!m_partStreams.isEmpty()) {
        return (LargeInputStream)m_partStreams.remove(0);
      }
      return null;  
    }

    /**
     * Before each wait, a full window causes an error, because onMessage then holds the delivery
     * thread and the missing segments cannot arrive. With a 65536-byte window the message reports
     * 64K.
     */
    private synchronized LargeInputStream waitFullStream(long timeout) throws SonicStreamException {
      try {
   //if size exhausted then return error regardless of timeout parm.       
        if (timeout <= 0) {
          while (m_fullStreams.isEmpty()) {
            if (m_sizeLimiter.hasRoom(0) == false) {
              throw Util.createStreamException("Window size (" + (m_windowSize/1024) +  "K) too small to wait for full stream", 1);
            }  
            wait();
            checkState();
          }
          return (LargeInputStream)m_fullStreams.remove(0);
        }
        long last = System.currentTimeMillis();
        long remaining = timeout;
        while (m_fullStreams.isEmpty() && remaining > 0) {
          if (m_sizeLimiter.hasRoom(0) == false) {
            throw Util.createStreamException("Window size (" + (m_windowSize/1024) + "K) too small to wait for full stream", 1);
          }          
          wait(remaining);
          checkState();
          long current = System.currentTimeMillis();
          remaining -= (current - last);
          last = current;
        }  
      } catch (InterruptedException ex){
        throw Util.createStreamException("Thread Interrupted ", 9, ex);
      }  
      if (!m_fullStreams.isEmpty()) {
        return (LargeInputStream)m_fullStreams.remove(0);
      }  
      return null;  
    }
  
    private synchronized int getCountFullStreams() {
      return m_fullStreams.size();
    }  
    private synchronized int getCountAllStreams() {
      return m_allStreams.size();
    }  
    
    /**
     * The timestamp check skips a release meant for an earlier instance: a remove for ts=100
     * leaves a restarted ts=200 stream in place.
     */
    private synchronized void remove(String streamId, long timeStamp) {
      LargeInputStream stream = (LargeInputStream)m_allStreams.get(streamId);
      if (stream == null) {
        return;
      }
   //during rapid close/restart, we can get release for previous instance of same stream     
      if (timeStamp != stream.getTimeStamp()) {
        return;
      }  
      stream = (LargeInputStream)m_allStreams.remove(streamId);
      // The stream leaves whichever list holds it; a handed-out stream is in neither and is only
      // dropped from the map.
      if (m_fullStreams.remove(stream)) {
        if (DEBUG1) {
          debug("ActiveStreams.remove: removed full stream " + streamId);
        }  
        return;
      }
      if (m_partStreams.remove(stream)) {
        if (DEBUG1) {
          debug("ActiveStreams.remove: removed part stream " + streamId);
        }  
        return;
      }
    }
    
    /**
     * New streams always start partial; notifyAll wakes readers blocked in either wait method.
     */
    private synchronized void add(String streamId, LargeInputStream newStream) {
      m_allStreams.put(streamId, newStream);
      m_partStreams.add(newStream);
      notifyAll();
    }
    
    private synchronized LargeInputStream get(String streamId) {
      return (LargeInputStream)m_allStreams.get(streamId);
    }

    private synchronized void moveToFull(LargeInputStream stream) {
      if (m_partStreams.remove(stream)) {
        m_fullStreams.add(stream);
        notifyAll();
      }  
    }  

    private synchronized void notifyWaiters() {
      notifyAll();
    }  
    
    /**
     * A shallow copy, so close can iterate and close streams without holding this lock.
     */
    private synchronized HashMap getAllStreams() {
      return (HashMap)m_allStreams.clone();
    }  
  }
  
  
  /**
   * Stands in for a stream whose segments cannot be delivered, so the listener gets a SonicStream
   * with an id, a count of discarded segments and the sender's reply destination. It holds no data
   * and is never placed in ActiveStreams.
   */
  public class DiscardStream implements SonicStream {
  
    private String m_streamId;
    private LSStatus m_streamStatus;
    private Destination m_notifyDest;//sender destination to send notifications to

    DiscardStream(String streamId, Destination notifyDest) throws SonicStreamException {
      m_streamId = streamId;
      m_streamStatus = new LSStatus(m_streamId);
      m_notifyDest = notifyDest;
      m_streamStatus.setStartTime(System.currentTimeMillis());
      // Starts at one to count the segment that caused it to be created.
      m_streamStatus.updateDiscarded(1);
    }  

    public Message getHeaderMessage() {
      return null;
    }  

    public String getStreamId() {
      return m_streamId;
    }  
    
    /**
     * There is no data to read, so the input stream, like the header message, is null.
     */
    public InputStream getInputStream() {
      return null;
    }
    
    public OutputStream getOutputStream() {
      throw new RuntimeException("Stream is input mode");
    }
    
    /**
     * Nothing is freed here; release only writes debug output.
     */
    public void release() throws SonicStreamException {
      if (DEBUG1) {
        debug("Released: " + m_streamId);
      }  
      if (DEBUG1) {
        m_streamStatus.writeDebugInfo();
      }
    }
    
    public StreamStatus getStreamStatus() {
      return m_streamStatus;
    }  

    /**
     * Only counts the segment; its number and message are not used.
     */
    void onNewSegment(long segNum, Message msg) throws SonicStreamException {
      m_streamStatus.updateDiscarded(1);
    }  
    
    public Destination getNotificationDestination() {
      return m_notifyDest;
    }
    
    public String toString() {
      return "DiscardStream " + m_streamId;
    }  
  }
}
