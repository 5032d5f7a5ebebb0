package com.bradetec.stream;

import javax.jms.Message;

/**
 * Receives the notifications that receivers send back to the sender of a stream.
 */
public interface SonicStreamListener
{
    void onStreamNotification( String streamId, Message msg );
}
