/*
 * Runs a background loop for one paced producer that commits the session's open work when messages
 * have waited a full timer interval without a batch commit. Each pass waits on the session's
 * monitor for the timer in milliseconds, or until notified. If the skip flag is set, the pass only
 * clears it. Otherwise, with a positive in-wait count, it commits the session's consumers and
 * producers, resets the count and counts a timer flush.
 */
package progress.message.mpi;

import javax.jms.JMSException;

public class PacerThread extends Thread
{
	private volatile boolean RUNNING = true;
	
	private Session session = null;
	private boolean sendSkip = false;
	private long waitInterval = 0;
	
	protected long tFlushCount = 0;
	
	private int inWait = 0;
	
	/**
	 * Shared by all instances to number thread names, so the first is named "PacerThread 1" and
	 * the next "PacerThread 2".
	 */
	private static int ctr = 0;
	private static Object syncObj = new Object();
	
	public PacerThread(Session sess)
	{
		super("PacerThread " + PacerThread.getNextCounter());
		this.session = sess;
		
		// A timer of 0 makes wait block until notified, so the thread then flushes only after a
		// notify.
		waitInterval = session.getAdaptivePacingTimer();		
	}
	

	public void close()
	{
		RUNNING = false;
		// Wakes the thread from its wait, which has no timeout when the timer is 0, so it ends. The
		// closing caller commits what is left, so that last cycle is skipped, as after a batch.
		sendSkip = true;
		synchronized(session)
		{
			session.notifyAll();
		}
	}
	
	
	public void run()
	{
		while (RUNNING)
		{
			synchronized(session)
			{
				try
				{
					// Waiting releases the session lock so sends can proceed, and the lock is
					// taken back before the checks below.
					session.wait(waitInterval);
				}
				catch(InterruptedException ie)
				{
					// An interrupt is only printed; the pass still goes on to the flush check.
					System.out.println(ie.getMessage());
				}
	
				if (sendSkip == false)
				{
					try
					{					
						if (getInWaitMessageCount() > 0)
						{
							if (session.consumerList.isEmpty() == false)
							{
								session.consumerCommit();
							}
							
							if (session.producerList.isEmpty() == false)
							{
								session.producerCommit();
							}
														
							this.setInWaitMessageCount(0);
							
							tFlushCount++;

						}
					}
					catch(JMSException jmse)
					{
						try
						{
							throwPacingException(jmse.getMessage());
						}
						catch(JMSException jmse2)
						{
							// The rebuilt exception has no caller in this thread, so it is
							// printed, and only while still running, which keeps errors during
							// close quiet.
							if (RUNNING)
								jmse2.printStackTrace();
						}
					}
					catch(Exception ex)
					{
						if (RUNNING)
						{
							System.out.println("Managed Client Pacer Thread Exception: " + ex.getMessage());
							ex.printStackTrace();
						}
					}
				}
				else
				{
					sendSkip = false;
				}				
			}
		}
	}


	public void setSendSkip(boolean value)
	{
		this.sendSkip = value;
	}

	
	private void throwPacingException(String msg) throws JMSException
	{
		JMSException jmse = new JMSException("General Pacing Thread Exception: " + msg);
		
		if (session.consumerList.isEmpty() == false)
		{
			if (session instanceof progress.message.jclient.mp.TopicSession)
			{
				jmse = new JMSException("Topic Subscriber Pacer Thread protocol exception: " + msg);
			}
			else if (session instanceof progress.message.jclient.mp.QueueSession)
			{
				jmse = new JMSException("Queue Receiver Pacer Thread protocol exception: " + msg);
			}
			else
			{
				jmse = new JMSException("Message Consumer Pacer Thread protocol exception: " + msg);
			}		
		}
		
		if (session.producerList.isEmpty() == false)
		{
			if (session instanceof progress.message.jclient.mp.TopicSession)
			{
				jmse = new JMSException("Topic Publisher Pacer Thread protocol exception: " + msg);
			}
			else if (session instanceof progress.message.jclient.mp.QueueSession)
			{
				jmse = new JMSException("Queue Sender Pacer Thread protocol exception: " + msg);
			}
			else
			{
				jmse = new JMSException("Message Producer Pacer Thread protocol exception: " + msg);
			}		
		}

		jmse.setLinkedException(new JMSException(msg));
		throw jmse;
	}
	

	/**
	 * Locks this thread object, not the session; the callers shown already hold the session lock
	 * when they change the count.
	 */
	public synchronized void setInWaitMessageCount(int value)
	{
		inWait = value;
	}
	
	public int getInWaitMessageCount()
	{
		return inWait;
	}
	
	
	private static int getNextCounter()
	{
		synchronized(syncObj)
		{
			return ++ctr;
		}
	}

}
