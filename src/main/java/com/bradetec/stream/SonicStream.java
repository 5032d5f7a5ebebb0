package com.bradetec.stream;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.Destination;
import javax.jms.Message;

/**
 * A large message carried as a numbered series of segment messages. An output stream is written
 * through getOutputStream(), an input stream is read through getInputStream().
 */
public interface SonicStream
{
    /**
    * get streamID
    */
    String getStreamId();

    /**
    * get the header message: the first message of the stream
    */
    Message getHeaderMessage();

    /**
    * get InputStream; only an input stream has one
    */
    InputStream getInputStream();

    /**
    * get OutputStream; only an output stream has one
    */
    OutputStream getOutputStream();

    /**
    * get streaming statistics associated with this stream
    */
    StreamStatus getStreamStatus();

    /**
    * get the destination that notifications about this stream are sent to
    */
    Destination getNotificationDestination();
}
