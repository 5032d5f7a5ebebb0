package com.bradetec.stream.impl;

import com.bradetec.stream.SonicStream;
import com.bradetec.stream.SonicStreamConstants;
import com.bradetec.stream.SonicStreamException;
import com.bradetec.stream.StreamStatus;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Splits written bytes into BytesMessages of m_segmentSize bytes. A header message with sequence 0
 * goes out before the first segment, segments follow from 1, and the segment sent by close()
 * carries flag 1.
 */
public class LargeOutputStream extends OutputStream implements SonicStream
{
	String m_streamId;
	int m_segmentSize;
	// will be used as message correlator.
	long m_timeStamp;
	LargeOutputStreamController m_parent;

	// one per stream
	LSStatus m_streamStatus;

	// created here.
	//1st message of the stream
	Message m_headerMessage;

	// Debugging
	String m_debugName;
	boolean DEBUG1;
	boolean DEBUG2;

	//send stuff
	private BytesMessage m_segmentMessage;
	private int m_pos=0;//0 based indexOf next byte position in segment
	private int m_index=0;//sequence number of the next message to send

	// to throw an exception if called after close()
	private volatile boolean m_closed;

	//package-private constructor. only the controller can create.
	LargeOutputStream(String streamId, int segmentSize, LargeOutputStreamController parent)
		throws SonicStreamException
	{
		m_streamId=streamId;
		m_segmentSize=segmentSize;
		m_parent=parent;

		//Debugging
		m_debugName="LargeOutputStream";

		// take care of StreamStatus
		m_streamStatus=new LSStatus(m_streamId);
		// Status 4 is the error state that saveError() and checkError() test; 2 is set on every
		// send and 3 once the end segment is out.
		m_streamStatus.setStatus(1);

		//create the header message; it is sent with the first segment
		createHeaderMessage();

		//create first segment
		createSegmentMessage();


		if ( this.DEBUG1 == true )debug("Created stream "+streamId);

		if ( DEBUG1 ) m_streamStatus.writeDebugInfo();
	}


	public Message getHeaderMessage()
	{
		return m_headerMessage;
	}

	public OutputStream getOutputStream()
	{
		return this;
	}

	public InputStream getInputStream()
	{
		// NA
		throw new RuntimeException("Stream is output mode");
	}

	public Destination getNotificationDestination() {
		return m_parent.getNotificationDestination();
	}

	public StreamStatus getStreamStatus()
	{
		//return a copy
		return m_streamStatus.copy();
	}
	public String getStreamId() {
		return m_streamId;
	}


	//-----------------------------------------------------------------------------
	//                        Abstract methods of OutputStream
	//-----------------------------------------------------------------------------

	public synchronized void close() throws SonicStreamException
	{
		if ( m_closed) {
			return;
		}
		m_closed=true;
		SonicStreamException ex=null;
		try {
			//check if in error state... just return exception
			checkError();

			//need to signal end of stream at end
			//do the equivalent of a flush that sets the close flag first
			sendSegmentMessage(true);
		}
		catch(SonicStreamException e ) {
			ex=e;
		}

		clear();//allow to be garbage collected
		m_headerMessage=null;

		if ( DEBUG1 == true ) debug("Close completed");
		if ( DEBUG1 ) m_streamStatus.writeDebugInfo();
		// rethrow the exception if need to
		if ( ex != null) {
			throw ex;
		}
	}

	public synchronized void flush() throws SonicStreamException
	{
		checkClosed();
		checkError();

		// An empty segment is never sent by flush, only by close().
		if ( (m_segmentMessage == null) || (m_pos==0) ) {
			//nothing to flush
			return;
		}

		if ( DEBUG2 ) debug("flush starting: m_pos= "+m_pos+" index= "+m_index);
		sendSegmentMessage(false);
		m_pos=0;
	}

	/**
	 * Example with segment size 100, m_pos 30 and len 150: 70 bytes fill and send the segment,
	 * then the other 80 start a new one with m_pos 80.
	 */
	public synchronized void write(byte b[], int off, int len) throws SonicStreamException
	{
		checkClosed();
		checkError();

		// The (off + len) < 0 test catches int overflow of off + len.
		if (( off < 0) || (off > b.length) || (len < 0) ||
				((off + len) > b.length) || ((off + len) < 0)) {
			// off, size parms wrong ...
			throw new IndexOutOfBoundsException();
		}
		else if (len == 0) {
			return;
		}

		try {

			while (len > 0) {

				// two cases:
				// case1, overflow : stuff til overflow
				// case2, not overflow stuff everthing left
				if ( len > (m_segmentSize-m_pos) ) {
					//fill up this segment

					int filler = (m_segmentSize-m_pos);

					m_segmentMessage.writeBytes(b, off, filler);
					m_pos += filler;
					off += filler;
					len -= filler;

					//send the full message
					if ( m_pos >= m_segmentSize) {
						sendSegmentMessage(false);
						m_pos=0;
					}

				}
				// else case 2
				else if ( len <= (m_segmentSize-m_pos) ) {

					// all remaining bytes fit
					m_segmentMessage.writeBytes(b, off, len);
					m_pos += len;
					len = 0;

					//case when fills buffer exactly
					if ( m_pos >= m_segmentSize) {
						// An exact fill is sent at once, unlike write(int), which waits for the
						// next byte.
						sendSegmentMessage(false);
						m_pos=0;
					}
				}
			}
		} catch (JMSException e) {
			SonicStreamException se = Util.createStreamException(e);
			saveError(se);
			throw se;
		}
	}

	/**
	 * A null array throws NullPointerException before any lock or state check.
	 */
	public void write(byte b[]) throws SonicStreamException
	{
		write(b, 0, b.length);
	}

	/**
	 * A full segment is sent lazily, only when another byte arrives. Between calls m_pos may equal
	 * m_segmentSize, and close() then sends that full segment as the end segment.
	 */
	public synchronized void write(int b) throws SonicStreamException
	{
		checkClosed();
		checkError();

		if ( DEBUG2 ) debug("write (int b) starting: m_pos= "+m_pos+" index= "+m_index);

		try {

			if ( m_pos >= m_segmentSize) {
				sendSegmentMessage(false);
				m_pos=0;
			}
			//now we can write the next byte
			m_segmentMessage.writeByte( (byte) b);
			m_pos++;
		}
		catch (JMSException e) {
			String errMsg ="Write to segment message: "+m_index+" failed";
			SonicStreamException se = Util.createStreamException(e, errMsg);
			saveError( se );
			throw se;
		}
	}

	private void createHeaderMessage() throws SonicStreamException
	{
		BytesMessage m;
		try {
			m=m_parent.getSendSession().createBytesMessage();
		} catch (JMSException e) {
			m_streamStatus.setStatus(4);
			throw Util.createStreamException(e,
					"Failed to create header message ");
		}

		// Must run before createSegmentMessage(), since every segment copies this value as its
		// timestamp property.
		m_timeStamp = System.currentTimeMillis();
		try {
			m.setLongProperty( "SonicStreamX_seq", 0L );
			m.setStringProperty("SonicStream_streamId", m_streamId);
			m.setLongProperty("SonicStreamX_timestamp",m_timeStamp);

			//set notify topic here
			m.setJMSReplyTo( m_parent.getNotificationDestination() );
		}
		catch (JMSException jmse) {
			m_streamStatus.setStatus(4);
			throw Util.createStreamException(jmse,
					"Failed to create header message ");
		}

		//remember it
		m_headerMessage=m;
	}

	private void createSegmentMessage() throws SonicStreamException
	{
		JMSException je=null;

		try {
			m_segmentMessage=m_parent.getSendSession().createBytesMessage();
			m_segmentMessage.setStringProperty("SonicStream_streamId", m_streamId);
			m_segmentMessage.setLongProperty( "SonicStreamX_timestamp", m_timeStamp);

			//set notify topic here
			m_segmentMessage.setJMSReplyTo( m_parent.getNotificationDestination() );

		}
		catch (JMSException jmse) {
			je=jmse;
		}
		if ( je != null ) {
			SonicStreamException se = Util.createStreamException(je, "Failed to create segment message.");
			saveError(se);
			throw se;
		}
	}

	/**
	 * The caller resets m_pos only after this returns, because the metrics below count m_pos
	 * bytes. The first call also sends the header, which takes index 0, so the first segment gets
	 * sequence 1.
	 */
	private void sendSegmentMessage(boolean endOfStream) throws SonicStreamException
	{
		try {
			m_streamStatus.setStatus(2);
			//send the header before the 1st segment.
			if (m_index == 0) {
				m_streamStatus.setStartTime(System.currentTimeMillis());
				m_parent.sendMessage(m_headerMessage);
				m_streamStatus.update(0,1);
				m_index++;
			}

			if (endOfStream) {
				m_segmentMessage.setIntProperty("SonicStreamX_flags", 1);
			}
			m_segmentMessage.setLongProperty( "SonicStreamX_seq", m_index );
			m_parent.sendMessage(m_segmentMessage);
			m_index++;

			//update the metrics
			m_streamStatus.update(m_pos,1);

			if ( endOfStream ) {
				m_streamStatus.setStatus(3);
				m_streamStatus.setEndTime(System.currentTimeMillis());
			}
			// create the next message
			createSegmentMessage();


			if ( this.DEBUG1 == true && (m_index %  10000 ) == 0 ) {
				m_streamStatus.writeDebugInfo();
			}
		} catch (JMSException e) {
			SonicStreamException se = Util.createStreamException(e, "Send Failed");
			saveError(se );
			throw se ;

		} catch (Exception e) {
			SonicStreamException se = Util.createStreamException("Send Failed",
					8, e );
			saveError(se );
			throw se ;
		}
	}


	void setDebug(boolean b1, boolean b2)
	{
		this.DEBUG1=b1;
		this.DEBUG2=b2;
	}

	private void debug(String msg)
	{
		Util.debug(m_debugName, msg);
	}

	//Error Handling
	synchronized void saveError(SonicStreamException se)
	{
		if ( m_streamStatus.getStreamStatus() != 4 ) {
			m_streamStatus.setStatus(4);
			m_streamStatus.setErrorInfo(se.getErrorCode() , se.getMessage() );
		}
	}

	public String toString() {
		return "LargeOutputStream "+m_streamId+" "+m_timeStamp;
	}

	private void checkClosed() throws SonicStreamException {
		if ( m_closed ) {
			throw new SonicStreamException("Stream has been closed", 1);
		}
	}

	private void checkError() throws SonicStreamException {
		if ( m_streamStatus.getStreamStatus() == 4 ) {
			int err = m_streamStatus.getErrorCode();
			throw new SonicStreamException("Stream Error: "+SonicStreamConstants.STREAM_ERRORS[err], err);
		}
	}

	private void clear()
	{
		m_pos=0;
		m_index=0;
		m_segmentMessage=null;
	}
}
