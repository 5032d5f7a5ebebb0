package com.bradetec.stream.impl;

import com.bradetec.stream.SonicOutputStreamController;
import com.bradetec.stream.SonicStream;
import com.bradetec.stream.SonicStreamException;
import com.bradetec.stream.SonicStreamExceptionListener;
import com.bradetec.stream.SonicStreamListener;
import com.bradetec.stream.StreamStatus;

import java.util.Hashtable;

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
 * Holds one stream at a time and uses separate sessions for sending segments and receiving
 * notifications.
 */
public class LargeOutputStreamController implements SonicOutputStreamController, ExceptionListener, MessageListener
{
	/**
	 * sleeponsend is given in seconds and defaults to 0. A non-numeric value fails when the class
	 * loads.
	 */
	private static final int SLEEP_TIME = 1000 * new Integer( System.getProperty( "sleeponsend", "0" ) ).intValue();

	//DEBUGGING VARS
	private boolean DEBUG2;
	private boolean DEBUG1;
	private String m_debugName;
	//end DEBUGGING VARS

	private Connection m_con;
	//session to send messages
	private  Session m_sendSession;

	//session to receive stream notification
	private  Session m_receiveSession;

	//message producer from sendsession
	private  MessageProducer m_producer;

	//message consumer from received (Stream Notification)
	private  MessageConsumer m_consumer;

	private int m_segmentSize;

	private String m_streamTopic;
	private Destination m_streamDest;

	private String m_notifyTopic;
	private Destination m_notifyDest;

	private int m_deliveryMode;

	//only allow 1 stream at time
	private LargeOutputStream m_currentStream;

	//Handles any errors that occur with any send.
	// permant/connection communication errors
	private SonicStreamExceptionListener m_errorListener;
	// used for normal notifications routing
	private SonicStreamListener m_notificationListener;

	private boolean m_closed;

	public LargeOutputStreamController(Hashtable h, Connection con)
		throws SonicStreamException
	{
		this( h, con, null, null );
	}

	/**
	 * Given destinations must be Topics. Otherwise topic names come from the table.
	 * SegmentSizeProperty and DeliveryModeProperty must be present as Integers. Only JMSException
	 * is wrapped, so other failures escape as runtime exceptions.
	 */
	public LargeOutputStreamController(Hashtable h, Connection con, Destination streamDest,
			Destination notifyDest) throws SonicStreamException
	{

		try {
			//set debugging
			m_debugName="LargeOutputStreamController";


			m_streamDest = streamDest;
			if ( m_streamDest != null ) {
				m_streamTopic = ( (Topic)m_streamDest ).getTopicName();
			}
			else {
				m_streamTopic = (String)h.get("StreamTopicProperty");
			}

			m_notifyDest = notifyDest;
			if ( m_notifyDest != null ) {
				m_notifyTopic = ((Topic)m_notifyDest).getTopicName();
			}
			else {
				m_notifyTopic=(String)h.get("StreamNotifictionTopicProperty");
			}


			m_segmentSize=((Integer)h.get("SegmentSizeProperty")).intValue();
			m_deliveryMode= ((Integer) h.get("DeliveryModeProperty")).intValue();//this is int

			Integer debugFlags=(Integer)h.get("DebugFlagsProperty");
			if (debugFlags != null) {
				setDebug(debugFlags.intValue());
			}

			//setup sending session----------

			//set exception listener
			con.setExceptionListener(this);

			String appName = (String)h.get("ApplicationNameProperty");

			// The connection must be a progress.message.jclient.Connection. The session name is
			// the application name plus a suffix, so a missing name gives a "null-" prefix.
			m_sendSession = ((progress.message.jclient.Connection)con).createSession( false,Session.DUPS_OK_ACKNOWLEDGE, appName + "-OutSend(Stream)");

			if ( m_streamDest == null ) {
				m_streamDest = m_sendSession.createTopic(m_streamTopic);
			}
			m_producer = m_sendSession.createProducer(m_streamDest);

			//set send attributes other than segment size
			m_producer.setDeliveryMode(m_deliveryMode);

			//setup receiving session -----------
			// keeping receive in a separate session,
			// in case the send session is busy
			// we dont want get ACK to be affected.

			m_receiveSession =((progress.message.jclient.Connection)con).createSession(false,Session.DUPS_OK_ACKNOWLEDGE, appName + "-OutReceive(Stream)" );

			// Without a destination or a name, a temporary topic is used. Streams put it in
			// JMSReplyTo so receivers can still reply.
			if ( m_notifyDest == null ) {
				if ( m_notifyTopic == null ) {
					//create temp one.
					m_notifyDest=m_receiveSession.createTemporaryTopic();
				} else {
					m_notifyDest = m_receiveSession.createTopic(m_notifyTopic);
				}
			}

			m_consumer= m_receiveSession.createConsumer(m_notifyDest);
			//set listener
			m_consumer.setMessageListener(this);
			//need to start after everything is setup
			con.start();

			if ( DEBUG1 ) {
				debug("created; m_streamDest= "+m_streamDest);
				debug("created; m_streamTopic= "+m_streamTopic);
				debug("created; m_notifyDest= "+m_notifyDest);
				debug("created; m_notifyTopic= "+m_notifyTopic);
				debug("created; m_segmentSize= "+m_segmentSize);
				debug("created; m_deliveryMode= "+m_deliveryMode);

			}
		} catch ( JMSException e ) {
			// The caller gets no controller to close, so the sessions made so far are closed here.
			try {
				if ( m_sendSession != null ) m_sendSession.close();
				if ( m_receiveSession != null ) m_receiveSession.close();
			} catch (JMSException ignore) {
			}
			throw Util.createStreamException( e, "Controller Initialization failed " );

		}
	}

	public void registerExceptionListener(SonicStreamExceptionListener es)
	{
		m_errorListener = es;
	}

	public void registerNotificationListener(SonicStreamListener sl)
	{
		m_notificationListener= sl;
	}

	/**
	 * Fails while an earlier stream has not been released or the controller closed.
	 */
	public SonicStream createStream(String streamId)
		throws SonicStreamException
	{
		checkClosed();
		// check to see we have no other stream active
		checkStreamActive();

		LargeOutputStream s = new LargeOutputStream(streamId, m_segmentSize, this);
		s.setDebug(DEBUG1, DEBUG2);
		m_currentStream=s;
		return s;
	}

	/**
	 * A stream other than the current one is ignored and not closed.
	 */
	public void releaseStream(SonicStream ss)
		throws SonicStreamException
	{
		//called at the end of the stream
		if ( m_currentStream == ss ) {
			m_currentStream.close();
			if ( DEBUG1 ) debug("Closed "+ss.getStreamId() );
			m_currentStream=null;
		}
	}

	public void close() throws SonicStreamException
	{

		if ( m_closed) {
			return;
		}//else


		// User must release all other streams
		// otherwise ignored.
		// A failing stream close is rethrown only after the sessions are closed.
		SonicStreamException ex=null;
		if  ( m_currentStream != null ) {
			try {
				m_currentStream.close();
			} catch (SonicStreamException e) {
				ex=e;
			}
			if ( DEBUG1 ) debug("Closed "+m_currentStream.getStreamId() );
			m_currentStream=null;
		}

		try {
			// close the session
			m_sendSession.close();
		} catch (JMSException ignore) {
		}

		try {
			// close the session
			m_receiveSession.close();
		} catch (JMSException ignore) {
		}

		// the connection is not closed here

		m_closed =true;
		if ( ex != null) {
			throw ex;
		}
	}

	public StreamStatus getCurrentStreamStatus()
	{
		//return a copy
		SonicStream ss = m_currentStream;
		if ( ss==null) {
			return null;
		}
		return ss.getStreamStatus();

	}

	//for MessageListener interface
	public void onMessage(Message message)
	{
	//--------------------------------
	//
	//- Receive notification messages and pass them to the listener

	//need to get the stream id!
	String streamId=null;
	// streamId stays null if the property cannot be read; the listener still gets the message.
	try {
		streamId=message.getStringProperty("SonicStream_streamId");
	} catch ( JMSException e ) {
	}
	if ( m_notificationListener != null ) {
		m_notificationListener.onStreamNotification(streamId, message);
	}
	}

	/**
	 * Runs on the provider's thread. saveError() makes later write, flush and close calls on the
	 * stream throw.
	 */
	public void onException(JMSException jme)
	{
	//--------------------------------
	//
	//- Record the error on the current stream and notify the listener
		if ( DEBUG1 ) {
			debug( "onException "+ jme.toString());
		}
		SonicStreamException se = Util.createStreamException(jme);
		// read once: the application thread may release the stream meanwhile
		LargeOutputStream current = m_currentStream;
		if (current != null ) {
			//this will change state of the stream to failed
			current.saveError(se);
		}
		// if listener exists ... notify
		notifyErrorListener(current, se);
	}

	MessageProducer getProducer() {
		return m_producer;
	}

	Session getSendSession() {
		return m_sendSession;
	}

	public Destination getNotificationDestination() {
		return m_notifyDest;
	}

	public Destination getStreamDestination() {
		return m_streamDest;
	}

	void sendMessage( Message msg ) throws JMSException {
		m_producer.send(msg);
		// Sleeps only when sleeponsend is above 0.
		Util.sleep(SLEEP_TIME);
		if ( DEBUG2 )  {
			Util.debug(msg.getStringProperty("SonicStream_streamId"), "Send message. Message index: "+msg.getLongProperty("SonicStreamX_seq") );
		}
	}

	/**
	 * Level 2 turns on level 1 as well, so value 2 or 3 enables both.
	 */
	private void setDebug(int value)
	{
		this.DEBUG1 = false;
		this.DEBUG2 = false;

		if ( (value & Util.DEBUG_LEVEL1) > 0 ) {
			this.DEBUG1 = true;
		}
		if ( (value & Util.DEBUG_LEVEL2) > 0 ) {
			this.DEBUG2 = true;
			this.DEBUG1 = true;
		}
	}

	private void debug(String msg)
	{
		Util.debug(m_debugName, msg);
	}

	private void checkClosed() throws SonicStreamException {
		if ( m_closed ) {
			throw new SonicStreamException("Controller has been closed", 1);
		}
	}

	//only allow one stream at a time per controller
	private void checkStreamActive() throws SonicStreamException
	{
		if ( m_currentStream != null) {
			throw Util.createStreamException("Stream already active "+m_currentStream.getStreamId(),
				1);
		}
	}

	private void notifyErrorListener(SonicStream outs, SonicStreamException e)
	{
		if ( DEBUG1 ) {
			debug(" NotifyListener: got exception "+e.toString()+
						(( m_errorListener != null ) ? " ;calling StreamListener " : ""));
		}
		if ( m_errorListener != null ) {
			m_errorListener.onStreamException(outs, e);
		}
	}
}
