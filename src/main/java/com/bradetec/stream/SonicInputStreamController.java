/*
 * Declares the receiving side of streaming. getNextStream offers a stream while its segments are
 * still arriving, getNextFullStream only one whose end has come, and isPartStreamAvailable and
 * isFullStreamAvailable check for each without waiting. Notifications are built by
 * buildSenderNotification, with or without a stream, and sent by sendNotification. Each stream
 * handed out goes back through releaseStream.
 */
package com.bradetec.stream;

import javax.jms.Destination;
import javax.jms.Message;

/**
 * Puts streams back together from the stream topic, hands them out one at a time, and sends
 * notifications back to their senders.
 */
public interface SonicInputStreamController
{
    void registerExceptionListener( SonicStreamExceptionListener listener );

    void sendNotification( SonicStream stream, Message message ) throws SonicStreamException;

    void sendNotification( Message message ) throws SonicStreamException;

    Message buildSenderNotification( int notifyType, SonicStreamException stex ) throws SonicStreamException;

    Message buildSenderNotification( int notifyType, SonicStream stream, SonicStreamException stex ) throws SonicStreamException;

    SonicStream getNextStream( long timeout ) throws SonicStreamException;

    SonicStream getNextFullStream( long timeout ) throws SonicStreamException;

    boolean isFullStreamAvailable() throws SonicStreamException;

    boolean isPartStreamAvailable() throws SonicStreamException;

    void releaseStream( SonicStream stream ) throws SonicStreamException;

    void close() throws SonicStreamException;

    Destination getStreamDestination();

    Destination getNotificationDestination();
}
