package com.bradetec.stream;

/**
 * Told of errors on a controller; the stream is null when the error belongs to none.
 */
public interface SonicStreamExceptionListener
{
    void onStreamException( SonicStream stream, SonicStreamException e );
}
