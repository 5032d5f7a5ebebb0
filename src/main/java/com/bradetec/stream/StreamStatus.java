package com.bradetec.stream;

/**
 * Streaming statistics and state of one stream.
 */
public interface StreamStatus
{
    /**
    * A name for each value of getStreamStatus(): 0 not started, 1 created, 2 transferring,
    * 3 completed, 4 failed.
    */
    String[] STR_STATUS = { "NONE", "CREATED", "ACTIVE", "COMPLETED", "ERROR" };

    long getBytesTransferred();

    long getTransferStart();

    long getTransferEnd();

    long getSegmentsDiscarded();

    long getTransferTime();

    int getStreamStatus();

    String getStreamId();

    long getSegmentsTransferred();
}
