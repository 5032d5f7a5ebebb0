package com.bradetec.stream;

/**
 * Constants shared by the stream controllers.
 */
public interface SonicStreamConstants
{
    /**
    * A text for each error code of SonicStreamException, indexed by the code.
    */
    String[] STREAM_ERRORS = {
        "No error",                                   // 0
        "Illegal operation in the current state",     // 1
        "Timeout waiting for the next segment",       // 2
        "Segment received for a stream that does not exist", // 3
        "Incomplete stream",                          // 4
        "Duplicate stream",                           // 5
        "JMS error",                                  // 6
        "Connection to the broker dropped",           // 7
        "Invalid stream message or property",         // 8
        "Thread interrupted"                          // 9
    };
}
