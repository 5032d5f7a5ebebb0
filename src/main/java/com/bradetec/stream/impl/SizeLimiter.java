package com.bradetec.stream.impl;

/**
 * Counts the bytes and messages read ahead but not yet read, against a maximum size. Callers wait
 * on this object while it has no room; every change wakes them.
 */
public class SizeLimiter
{
    private long m_maxSize;
    private long m_size;
    private int m_count;

    public SizeLimiter( long maxSize )
    {
        m_maxSize = maxSize;
    }

    /**
    * Adds bytes and messages; negative values give room back.
    */
    public synchronized void add( long bytes, int count )
    {
        m_size += bytes;
        m_count += count;
        notifyAll();
    }

    /**
    * true while the given bytes still fit below the maximum; hasRoom(0) is false once the window
    * is full.
    */
    public synchronized boolean hasRoom( long bytes )
    {
        return (m_size + bytes) < m_maxSize;
    }

    public synchronized long getSize()
    {
        return m_size;
    }

    public synchronized int getCount()
    {
        return m_count;
    }

    public long getMaxSize()
    {
        return m_maxSize;
    }
}
