package com.bradetec.stream;

import javax.jms.Destination;

/**
 * Sends streams, one at a time, on the stream topic and hands the notifications that come back
 * to a listener.
 */
public interface SonicOutputStreamController
{
    void registerExceptionListener( SonicStreamExceptionListener es );

    void registerNotificationListener( SonicStreamListener sl );

    SonicStream createStream( String streamId ) throws SonicStreamException;

    void releaseStream( SonicStream ss ) throws SonicStreamException;

    void close() throws SonicStreamException;

    StreamStatus getCurrentStreamStatus();

    Destination getNotificationDestination();

    Destination getStreamDestination();
}
