package com.bradetec.stream.impl;

import com.bradetec.stream.StreamStatus;

/**
 * LSStatus keeps streaming statistics and operational information
 */
public class LSStatus implements StreamStatus
{
    private long m_bytesTransferred;
    private long m_transferStart;
    private long m_transferEnd;
    private long m_segmentsTransferred;
    private long m_segmentsDiscarded;
    private String m_streamId;
    private int m_status;
    private int m_errorCode;
    private String m_errorMsg;

    LSStatus( String id )
    {
        m_streamId = id;
    }

    /**
     * Only the stream id is carried over; every statistic and the error info start at zero or
     * null.
     */
    LSStatus( LSStatus other )
    {
        m_streamId = other.m_streamId;
    }

    /**
    * get total bytes transferred over the stream
    */
    public long getBytesTransferred()
    {
        return m_bytesTransferred;
    }

    /**
    * get stream start time
    */
    public long getTransferStart()
    {
        return m_transferStart;
    }

    /**
    * get stream end time: 0 if stream if still active
    */
    public long getTransferEnd()
    {
        return m_transferEnd;
    }

    /**
    * get number of segments discarded
    */
    public long getSegmentsDiscarded()
    {
        return m_segmentsDiscarded;
    }

    /**
    * get duration; if stream is still active, retuns current duration
    *
    */
    public synchronized long getTransferTime()
    {
        if ( m_transferStart == 0 )  return 0;

        // A recorded end gives a fixed duration. While the end is still 0 the duration keeps
        // growing, e.g. start 1000 and now 4500 give 3500.
        if ( m_transferEnd > 0 ) return (m_transferEnd - m_transferStart);

        return (System.currentTimeMillis() - m_transferStart);
    }

    /**
    * get stream status
    */
    public int getStreamStatus()
    {
        return m_status;
    }

    /**
    * get streamID
    */
    public String getStreamId()
    {
        return m_streamId;
    }

    /**
    * get total number of segments transferred
    */
    public long getSegmentsTransferred()
    {
        return m_segmentsTransferred;
    }

    /**
    * get streamError code
    */
    public int getErrorCode()
    {
        return m_errorCode;
    }

    /**
    * get streamError message
    */
    public String getErrorMsg()
    {
        return m_errorMsg;
    }

//------------------------------------------------------
    synchronized void setStatus( int status )
    {
        m_status = status;
    }

//------------------------------------------------------
    synchronized void setErrorInfo( int code, String msg )
    {
        m_errorCode = code;
        m_errorMsg = msg;
    }
//------------------------------------------------------
    synchronized void setStartTime( long time )
    {
        m_transferStart = time;
    }
//------------------------------------------------------
    synchronized void setEndTime( long time )
    {
        // The end time is only recorded after a start exists, and only the first time. Later
        // calls, such as a second close, are ignored.
        if (( m_transferStart > 0 ) && (m_transferEnd == 0))
        {
            m_transferEnd = time;
        }
    }
//------------------------------------------------------
    synchronized void update( long bytes, long segments )
    {
        m_bytesTransferred += bytes;
        m_segmentsTransferred += segments;
    }
//------------------------------------------------------
    synchronized void updateDiscarded( long segments )
    {
        m_segmentsDiscarded += segments;
    }
//------------------------------------------------------
    synchronized StreamStatus copy()
    {
        LSStatus st = new LSStatus(m_streamId);
        //copy the statistics
        st.update( m_bytesTransferred, m_segmentsTransferred );
        // The start must be set before the end, because setEndTime ignores the value while the
        // start is still 0.
        st.setStartTime( m_transferStart );
        st.setEndTime( m_transferEnd );
        st.setStatus (m_status);
        st.updateDiscarded( m_segmentsDiscarded );
        st.setErrorInfo( m_errorCode, m_errorMsg );
        return st;
    }
//------------------------------------------------------
    void writeDebugInfo()
    {
        // m_status is used as an index into STR_STATUS, so it must be a valid index there.
        Util.debug ("Id: "+ m_streamId +
        "; status= " + StreamStatus.STR_STATUS[m_status] +
        "; bytes= " + m_bytesTransferred +
        "; segments= " + m_segmentsTransferred +
        "; segmentsDiscarded= " + m_segmentsDiscarded +
        "; time(msec)= " + getTransferTime());
    }
}
