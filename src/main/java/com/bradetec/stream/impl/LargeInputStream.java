/*
 * Reassembles numbered segment messages into one blocking InputStream that is read in segment
 * order, starting at segment 1. The delivering side calls onNewSegment, which stores each new
 * segment in ReceivedSegments, counts duplicates and late arrivals as discarded in the LSStatus,
 * watches the flags property for the last segment and then wakes readers with notifyAll. The read
 * methods copy bytes out of the current segment buffer; when it is used up, waitNextSegment takes
 * segment m_currentSegment+1 from the store, waiting with an optional timeout. Errors recorded by
 * saveError reach readers through checkError, and close empties the store and wakes any waiting
 * reader. All shared state is changed only while holding this object's monitor.
 */
package com.bradetec.stream.impl;

import com.bradetec.stream.SonicStream;
import com.bradetec.stream.SonicStreamConstants;
import com.bradetec.stream.SonicStreamException;
import com.bradetec.stream.StreamStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Input side of a SonicStream: an InputStream that delivers the data of
 * segment messages in segment order.
 */
public class LargeInputStream extends InputStream implements SonicStream
{
    /**
     * Holds segments that have arrived but have not yet been taken by the reader, keyed by segment
     * number. Its methods are not synchronized themselves; every caller is a synchronized method
     * of the outer stream. Each add reports a positive byte and count delta to the outer
     * m_sizeLimiter, and remove and clear report the matching negative delta.
     */
    class ReceivedSegments
    {
        /**
         * Sorted by Long key, so headMap returns exactly the stored segments numbered below a
         * given one.
         */
        private TreeMap     m_segments = new TreeMap();
        /**
         * Highest segment handed to the reader; because the reader removes strictly in order,
         * every number up to this one has been consumed.
         */
        private long        m_lastRemoved = 0;
        /**
         * Sum of the body lengths of the segments currently stored, used by clear to undo the
         * size-limiter total in one call.
         */
        private long        m_size = 0;
//------------------------------------------------------------
        boolean add ( long segnum, Message msg)
        {
            Long segnumLong = new Long(segnum);
            // The map never holds a number at or below m_lastRemoved, which receivedAll depends on
            // when it counts entries.
            if(segnum <= m_lastRemoved || m_segments.containsKey(segnumLong))
            {   //duplicate
                // A duplicate, or a copy of a segment already handed to the reader, is not stored,
                // and its size is not counted or reported.
                return false;
            }
            m_segments.put(segnumLong, msg);
            // calculate the size
            long size = 0L;
            try
            {
                // Segments are expected to be BytesMessages; if the length can't be read the size
                // stays 0.
                size = ((BytesMessage)msg).getBodyLength();
            }
            catch(JMSException e)
            {
                //just swallow it. default size will be applied.
            }
            m_size += size;
            // report to size limiter
            m_sizeLimiter.add(size, 1);
            return true;
        }
//------------------------------------------------------------
        boolean receivedAll( long segnum )
        {
	        // True when every segment from 1 through segnum has either been consumed or is stored.
	        // Example: m_lastRemoved=3 and 4, 5, 7 stored, segnum=7: 7 is present, headMap(7)
	        // holds 2 entries, 3+2=5 differs from 6, so false; once 6 arrives 3+3=6 and the result
	        // is true.
	        SortedMap sm;
            if(DEBUG1) debug("receivedAll: m_lastRemoved= " +  m_lastRemoved + " m_segments.size()= " + m_segments.size());

             // Negative numbers are never treated as complete.
             if (m_lastRemoved < 0 || segnum < 0) {
                 return false;
             }

            // A segment already consumed implies all lower segments were consumed in order.
            if(segnum <= m_lastRemoved ) return true;

            if(m_segments.size()>0) 
            {
                if(m_segments.get(new Long(segnum)) == null) 
                {
                    //most likely this segment has not arrived yet
                    return false;
                }
                //take all segments below segnum
                sm = m_segments.headMap(new Long(segnum));
                //now check if all segments are here
                if((m_lastRemoved+sm.size()) == (segnum-1))
                {
                    return true;
                }
            }
            return false;
        }
//------------------------------------------------------------
        Object remove ( long segnum )
        {
            // A miss leaves m_lastRemoved unchanged, so waitNextSegment keeps waiting for the same
            // number.
            Object obj = m_segments.remove(new Long(segnum));

            if ( obj != null)
            {
                long size = 0L;
                try
                {
                    size = ((BytesMessage)obj).getBodyLength();
                }
                catch(JMSException e)
                {
                    //just swallow it. default size will be applied.
                    size = 0L;
                }
                m_size -= size;
                // Undoes exactly the delta that add reported for this segment.
                m_sizeLimiter.add(-size, -1);
                // waitNextSegment only removes m_currentSegment+1, so this advances one step at a
                // time.
                m_lastRemoved = segnum;
            }
            if(DEBUG2) debug("Remove segment: " + segnum + " last removed = " + m_lastRemoved);
            return obj;
        }
//------------------------------------------------------------
        Object getSegment ( long segnum )
        {
            return  m_segments.get(new Long(segnum));
        }
//------------------------------------------------------------
        void clear()
        {
            // Count is taken before clearing so the negative delta matches what was reported.
            int count = m_segments.size();
            m_segments.clear();
            m_sizeLimiter.add(-m_size, -count);
            m_size = 0;
            m_lastRemoved = 0;
        }

    }

    /**
     * Identity of the stream, shown in debug output and toString together with m_timeStamp.
     */
    private String m_streamId;
    private long m_timeStamp;
    /**
     * Total wait allowed per segment in milliseconds; 0 or less makes waitNextSegment wait without
     * limit.
     */
    private long m_segmentTimeout;
    private LargeInputStreamController m_parent;
    private SizeLimiter m_sizeLimiter;

    /**
     * Live statistics; callers outside get snapshots through getStreamStatus.
     */
    private LSStatus m_streamStatus;
    private Message m_headerMessage; //header message, set on init

    private Destination m_notifyDest;

    /**
     * Starts at 0, so the first segment awaited is number 1.
     */
    private long m_currentSegment = 0;//segment number currently reading

    private int m_pos = 0; // position withinthe current buffer

    /**
     * Stays 0 until a segment with flag bit 1 arrives; 0 means the last segment is not yet known.
     */
    private long m_finalSegnum;
    /**
     * Lets waitNextSegment report end of stream instead of waiting for a segment that will never
     * come.
     */
    private boolean m_allSegmentsReceivedByRuntime;

    /* Debug info */
    private String m_debugName;
    /**
     * Both start false and can only be turned on by setDebug after construction.
     */
    private boolean DEBUG1, DEBUG2;

    /* Buffer of the current segment, replaced on each setCurrentSegment call */
    private byte m_buff[]= new byte[0];

    private volatile boolean m_closed;
    private volatile boolean m_connectionDropped;


    /**
     * Segments waiting to be read; created here because add reads m_sizeLimiter, which the
     * constructor sets before any segment can arrive.
     */
    private ReceivedSegments m_unreadSegments = new ReceivedSegments();

    /**
     * Starts the transfer clock and counts the header message as one transferred segment by its
     * body size, so the byte total includes the header.
     */
    LargeInputStream( String streamId, long timeStamp, LargeInputStreamController parent,
        Message header, Destination notifyDest, long timeout, SizeLimiter sizeLimiter)
    throws SonicStreamException
    {
        m_streamId = streamId;
        m_timeStamp = timeStamp;

        m_segmentTimeout = timeout;
        m_parent = parent;

        m_debugName = "LargeInputStream";

        m_streamStatus = new LSStatus(m_streamId);
        m_headerMessage = header;
        m_notifyDest = notifyDest;
        m_sizeLimiter = sizeLimiter;

        m_streamStatus.setStartTime(System.currentTimeMillis());
        m_streamStatus.setStatus(2);

        try
        {
            // The header must be of the message class cast to here; a failure to read its size
            // aborts construction with a stream exception.
            m_streamStatus.update(((progress.message.jclient.Message)m_headerMessage).getBodySize(), 1);
        }
        catch (JMSException e)
        {
           throw Util.createStreamException(e, "Failed to initialize stream");
        }

        if(DEBUG1) debug("Created stream "+streamId);

        if(DEBUG1) m_streamStatus.writeDebugInfo();

    }
//---------------------------------------------

    /**
    * get header message
    */
    public Message getHeaderMessage()
    {
        return m_headerMessage;
    }

    /**
    * get streamID
    */
    public String getStreamId()
    {
        return m_streamId;
    }

    /**
    * get InputStream
    */
    public InputStream getInputStream()
    {
        return this;
    }

    /**
    * get OutputStream: always throws, this is an input stream
    */
    public OutputStream getOutputStream()
    {
        // This object only supports the input direction.
        throw new RuntimeException("Stream is input mode");
    }

    /**
    * get streaming statistics associated with this stream
    */
    public  StreamStatus getStreamStatus()
    {
        // A copy, so the caller's view doesn't change as more segments arrive.
        return m_streamStatus.copy();
    }

    /**
    * is true if stream has all segments received
    */
    public boolean isFullStreamAvailable()
    {
        return m_allSegmentsReceivedByRuntime;
    }
    /**
    * close stream and all resources
    */

    public synchronized void close()
    throws SonicStreamException
    {
        // Later calls return at once, so the end time and the cleanup happen once.
        if(m_closed)
        {//close is done only once; a second call is just ignored
         return;
        }
        m_closed = true;

        // setEndTime keeps the first end time recorded.
        m_streamStatus.setEndTime(System.currentTimeMillis());

        if(DEBUG1) debug("Stream closed: " + m_streamId +" ts= "+m_timeStamp);
        if(DEBUG1) m_streamStatus.writeDebugInfo();

        // Releases stored segments and their size-limiter count.
        clear();
        m_headerMessage = null;
        // Wakes readers blocked in waitNextSegment; they call checkClosed on waking and throw.
        notifyAll();
    }

//---------------------------------------------

    /**
    *Get the bytes left in the current segment or, if it is used up,
    *the size of the next received segment; 0 if that has not arrived.
    */
    public synchronized int available()
    throws SonicStreamException
    {
        checkClosed();
        // Never blocks. Example: buffer of 100 bytes fully read, next segment stored with 300
        // bytes, so this returns 300 without taking that segment.
        int avail = m_buff.length - m_pos;

        if(avail <=0 )
        {
            try
            {
                //call only if the current buffer is empty
                avail = peekNextSegmentSize();
            }
            catch (JMSException e)
            {
                throw Util.createStreamException(e, "Internal Error");
            }
        }

        if(DEBUG2) debug("Available() returning; avail= "+ avail);
        return avail;
    }

//---------------------------------------------

    /**
     * Set segment:
     *	updates current segment buffer (m_buff)
     *	advances current segment counter
     *	set position to 0
     */
    private void setCurrentSegment(long nextSegment, Message msg) throws SonicStreamException
    {
        try
        {
            BytesMessage bmsg = (BytesMessage)msg;
            // The whole segment body is copied into a fresh array sized to it.
            m_buff = new byte[(int) bmsg.getBodyLength()];
            bmsg.readBytes( m_buff);
            m_pos = 0;
            // The counter advances only after the body was read, so a failed read leaves the
            // previous segment number current.
            m_currentSegment = nextSegment;
            if(DEBUG2) debug(": m_currentSegment= "+m_currentSegment +
                 " size= "+ m_buff.length);
        }
        catch(JMSException e)
        {
            throw Util.createStreamException(e, "Failed to read segment message with index:  "+m_currentSegment );
        }
    }
//---------------------------------------------

    /**
    Get the size of the next segment, 0 if it has not been received
    */
    private int peekNextSegmentSize( ) throws javax.jms.JMSException
    {

        // Only the segment directly after the current one counts; later stored segments report 0.
        long nextSegment = m_currentSegment + 1;

          // check unread segments
        Object obj = m_unreadSegments.getSegment(nextSegment);
        if ( obj != null)
        {
            return (int) ((BytesMessage)obj).getBodyLength();
        }
        return 0;
    }

//---------------------------------------------

    public synchronized long skip( long n )
    throws SonicStreamException
    {
        // Skips by reading into a scratch buffer, so it can block waiting for segments like read
        // does. Example: n=20000 reads 8192, 8192 and 3616 bytes; at end of stream it returns the
        // smaller count actually skipped.
        checkClosed();
        if ( n<=0 ) return 0;

        if(DEBUG2) debug("skip starting: m_pos="+m_pos+" m_currentSegment= "+m_currentSegment);
        long remaining = n;
        byte[] b = new byte[8192];

        while (remaining > 0)
        {
            int num = read(b, 0, (remaining > b.length) ? b.length : (int)remaining);
            if ( num < 0)
            {
                break;
            }
            else
            {
                remaining -= num;
            }
        }
        if(DEBUG2) debug("Skip completed: skipped "+(n-remaining));
        return n - remaining;
    }
//---------------------------------------------
    public synchronized int read( byte[] b )
    throws SonicStreamException
    {
        return read(b, 0, b.length);
    }
//---------------------------------------------
    public synchronized int read( byte[] b, int off, int len )
    throws SonicStreamException
    {
        // A closed stream or a recorded error is reported before the arguments are checked.
        checkClosed();
        checkError();

        // off + len < 0 catches int overflow of the sum.
        if ( (off < 0) || (off > b.length) || (len < 0) || (off + len > b.length) || (off + len < 0) )
        {
            throw new IndexOutOfBoundsException();
        }
        else if ( len == 0 )
        {
            return 0;
        }

        // Only this first call may block; the loop below continues only while available() reports
        // data that can be had without waiting. Example: len=1000, 200 bytes left in the buffer
        // and a 500-byte next segment stored: 200, then 500, and the loop stops at 700 when the
        // segment after is missing.
        int bytesRead = read1(b, off, len);

        // -1 is end of stream and is passed on unchanged.
        if ( bytesRead <= 0)
        {
            if(DEBUG2) debug("read(byte[], off, len) returning "+bytesRead+
                " m_pos="+m_pos+" m_currentSegment= "+m_currentSegment+
                " m_buff.length = "+m_buff.length
                +" len = "+len +" bytesRead = "+bytesRead);

            return bytesRead;
        }
        int n;
        while( bytesRead < len && available()>0)
        {
            n = read1(b, off+bytesRead, len-bytesRead);
             if ( n> 0)
            {
                bytesRead += n;
            }
            else
            {
                break;
            }
        }
        if(DEBUG2) debug("read(byte[], off, len) m_pos="+m_pos+" m_currentSegment= "+m_currentSegment+
             " m_buff.length = "+m_buff.length
             +" len = "+len +" bytesRead = "+bytesRead);

        return bytesRead;
    }
//---------------------------------------------
    /**
    * read() from among segments, blocks if the segment is not available;
    * returns -1 when no more segments are expected
    */
    private int read1( byte[] b, int off, int len ) throws SonicStreamException
    {
        if(DEBUG2) debug("read1 starting: m_pos="+m_pos+" m_currentSegment= "+m_currentSegment +" off= "+off+" len= "+len);
        try
        {
            //current buffer is done
            if ( m_pos >= m_buff.length)
            {
                // May return without a new buffer when no more segments are expected, which the
                // check below turns into -1.
                waitNextSegment();

                //check if we are still missing data
                if( m_pos >= m_buff.length )
                {
                    if(DEBUG2) debug("read1(byte[], off, len)  returning (EOF)");
                    return -1;
                }
            }
        }
        catch( InterruptedException e)
        {
            // An interrupted wait becomes a stream exception with code 9.
            throw Util.createStreamException("Thread Interrupted ", 9, e);
        }

        //read what is left, up to the len
        int left =  m_buff.length-m_pos;
        // A single call never crosses a segment boundary; the caller loops to fill more.
        int n = left < len ? left : len;

        System.arraycopy(m_buff, m_pos, b,off,n);

        m_pos += n;
        if(DEBUG2) debug("read1 returning; m_pos="+m_pos+" m_currentSegment= "+m_currentSegment +" bytesCopied= "+n);

        return n;
    }
//---------------------------------------------
    public synchronized int read()
    throws SonicStreamException
    {
        checkClosed();
        checkError();
        if(DEBUG2) debug("read() m_pos="+m_pos+" m_currentSegment= "+m_currentSegment );
        try
        {
            //current buffer is done
            if ( m_pos >= m_buff.length)
            {
                waitNextSegment();

                //check if we are still missing data
                if( m_pos >= m_buff.length )
                {
                     if(DEBUG2) debug("read():  returning (EOF)");
                    return -1;
                }
            }
        }
        catch( InterruptedException e)
        {
            throw Util.createStreamException("Thread Interrupted ", 9, e);
        }

        if(DEBUG2) debug("read() about to read byte;  m_pos="+m_pos+" m_currentSegment= "+m_currentSegment);

        // The byte is widened and masked so the result lies in 0..255 and -1 stays distinct as end
        // of stream.
        int b = m_buff[m_pos++];

        return b & 0xff;
    }
//---------------------------------------------
    synchronized void onNewSegment( long segnum, Message msg ) throws SonicStreamException
    {
        // After close, segments are counted as discarded and not stored, so nothing refills the
        // cleared store.
        if ( m_closed)
        {
            if(DEBUG1) debug("onNewSegment; receivedAfterClose "+segnum);
            m_streamStatus.updateDiscarded(1);
            return;
        }

        boolean isNew = m_unreadSegments.add( segnum, msg);

        try
        {
            if ( isNew )
            {
                // Only new segments add to the byte and segment totals.
                m_streamStatus.update(((BytesMessage)msg).getBodyLength(), 1);

                if (msg.propertyExists("SonicStreamX_flags"))
                {
                    // bit 1 marks the last segment
                    if ((msg.getIntProperty("SonicStreamX_flags") & 1) > 0)
                    {
                        m_finalSegnum = segnum;
                        if(DEBUG1) debug("Segment #"+segnum +" is last segment in stream "+m_streamId);
                    }
                }

                // Tested on every new segment because the last segment may arrive before earlier
                // ones. Example: final segment 5 arrives while 3 is missing, giving false; when 3
                // arrives the test passes.
                if( (m_finalSegnum > 0) &&
                    m_unreadSegments.receivedAll(m_finalSegnum))
                {
                    m_allSegmentsReceivedByRuntime = true;
                    if(DEBUG1) debug("Segment #"+segnum +" m_allSegmentsReceivedByRuntime= "+ m_allSegmentsReceivedByRuntime);

                }
            }
            else
            {
                //discard this message, it is duplicated
                if(DEBUG1) debug("onNewSegment; Discarded duplicate "+segnum);

                // Duplicates and copies of already consumed segments are counted here.
                m_streamStatus.updateDiscarded(1);
            }
        }
        catch(JMSException e)
        {
            throw Util.createStreamException(e, "Failed to read segment message with index:  "+m_currentSegment);
        }
        // Wakes readers blocked in waitNextSegment so they retry removing the segment they need.
        notifyAll();
    }
//---------------------------------------------
    private synchronized void waitNextSegment() throws SonicStreamException,
    InterruptedException
    {
        // Reads strictly in order, so only the number right after the current one is awaited.
        long nextSegment = m_currentSegment+1;
        Object obj;
        long to = m_segmentTimeout;

        // Returning leaves the buffer used up, which read and read1 turn into -1.
        if(m_allSegmentsReceivedByRuntime && (nextSegment> m_finalSegnum))
        {//last packet has arrived and no more packets ara expected
            if(DEBUG2) debug("waitNextSegment: currentSegment= "+m_currentSegment +
            " no more segments are expected");
            return;
        }

        //wait until the segment is received
        if ( to <= 0)
        { //wait forever

            // notifyAll also fires for other segments, close and errors, so the remove is retried
            // after each wake.
            while ((obj = m_unreadSegments.remove( nextSegment)) == null)
            {
                wait();
                // Check state again
                checkClosed();
                checkError();
            }
            setCurrentSegment(nextSegment, (Message)obj);
            return;
        }

        // The remaining time shrinks by the real elapsed time, so unrelated wakeups don't extend
        // the total wait. Example: 5000 ms limit, woken after 1200 ms by another segment, so 3800
        // ms remain.
        long start = System.currentTimeMillis();
        long remaining = to;
        obj = null;
        // The remove is tried before the time check, so a segment present at the final wake is
        // still taken.
        while ((obj = m_unreadSegments.remove( nextSegment)) == null && remaining > 0)
        {
            wait(remaining);
            // Check state again
            checkClosed();
            checkError();

            long end = System.currentTimeMillis();
            remaining -= (end-start);
            start = end;
        }
        if ( obj != null)
        {
            setCurrentSegment(nextSegment, (Message)obj);
            return;
        }
        else // report timeout
        {
            if(DEBUG1) debug("waitNextSegment: "+
            "currentSegment= "+ m_currentSegment +" throwing timeout exception");
            // Recorded through saveError so later reads also fail in checkError, not just this
            // one.
            SonicStreamException ste = new SonicStreamException("TimeoutExpired ", 2);
            saveError(ste);
            throw ste;
        }
    }
//---------------------------------------------
    public Destination getNotificationDestination()
    {
        return m_notifyDest;
    }
//---------------------------------------------
    long getTimeStamp()
    {
        return m_timeStamp;
    }
//---------------------------------------------

    private void clear()
    {
        // The store is emptied and the read position reset; only close calls this.
        m_unreadSegments.clear();
        m_currentSegment = 0;
        m_pos = 0;
    }
//---------------------------------------------
    void setDebug( boolean deb1, boolean deb2 )
    {
        DEBUG1 = deb1;
        DEBUG2 = deb2;
    }
//---------------------------------------------
    private void debug(String message)
    {
        Util.debug( m_debugName, message);
    }
//---------------------------------------------
    private void checkClosed()
    throws SonicStreamException
    {
        // Readers call this after every wake, so close ends a blocked read with an exception.
        if ( m_closed )
        {
            throw new SonicStreamException ( "Stream has been closed", 1);
        }
    }
//---------------------------------------------
    /*
     * Check stream errors, and throw exeption if any
     */
    private void checkError()
    throws SonicStreamException
    {
        // Status 4 is the value saveError sets along with the error code.
        if ( m_streamStatus.getStreamStatus() == 4)
        {
           switch (m_streamStatus.getErrorCode() )
           {
               // A timeout fails the call at once, even when data is still buffered.
               case 2:
                      throw new SonicStreamException("Timeout Error", 2);
               default:
                  // Other errors are held back while buffered data remains, so the reader can
                  // drain what arrived before the failure.
                  if( available() == 0 )
                  {
                      throw new SonicStreamException("Stream Error: "+
                      SonicStreamConstants.STREAM_ERRORS[m_streamStatus.getErrorCode()],
                         m_streamStatus.getErrorCode());
                  }
                  break;
           }
        }
    }
//---------------------------------------------
    synchronized void saveError( SonicStreamException e)
    {
        // Update status
        if ( m_streamStatus.getStreamStatus() != 4)
        {
            // The first error is kept; later errors don't overwrite its code or message.
            m_streamStatus.setStatus ( 4 );
            m_streamStatus.setErrorInfo( e.getErrorCode(), e.getMessage() );
        }
        // Wakes waiting readers so they reach checkError and see the error.
        notifyAll();
    }
//---------------------------------------------    
    public String toString()
    {
        // Identifies the stream by its id and timestamp in logs.
        return  "LargeInputStream "+m_streamId+" "+m_timeStamp;
    }
}  // End class LargeInputStream
