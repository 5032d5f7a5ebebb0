/*
 * An IOException, so InputStream reads and OutputStream writes on a stream can throw it as is. It
 * carries a numeric code and, optionally, the exception that caused it.
 */
package com.bradetec.stream;

import java.io.IOException;

/**
 * Error raised by the stream controllers and streams. The code indexes
 * SonicStreamConstants.STREAM_ERRORS.
 */
public class SonicStreamException extends IOException
{
    private int m_errorCode;
    /**
     * The underlying cause, if any; it stays null unless setLinkedException is called.
     */
    private Exception m_linkedException;

    public SonicStreamException( String msg, int errorCode )
    {
        super( msg );
        m_errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }

    public Exception getLinkedException()
    {
        return m_linkedException;
    }

    public void setLinkedException( Exception e )
    {
        m_linkedException = e;
    }
}
