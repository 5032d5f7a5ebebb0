/*
 * Builds the stream exceptions the output stream and its controller throw, prints debug lines to
 * standard output, pauses after sends and formats a message's stream properties as text. JMS
 * failures become a SonicStreamException with an error code and the original exception linked, so
 * callers can reach the cause.
 */
package com.bradetec.stream.impl;

import com.bradetec.stream.SonicStreamException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import progress.message.jclient.ErrorCodes;

public class Util
{

  static final int DEBUG_LEVEL1 = 1;
  static final int DEBUG_LEVEL2 = 2;

  static void debug(String ID, String msg)
  {
    System.out.println(ID+": "+msg);
  }

  static void debug(String m)
  {
    System.out.println(m);
  }

  /**
   * Links the cause so the JMS or other failure stays reachable from the stream exception.
   */
  static final SonicStreamException createStreamException(String msg, int errorCode, Exception e)
  {
    SonicStreamException ret = new SonicStreamException( msg, errorCode );
    ret.setLinkedException( e );
    return ret;
  }

  static final SonicStreamException createStreamException(String msg, int errorCode)
  {
    return new SonicStreamException( msg, errorCode );
  }

   /**
    * A time of zero or less returns at once; the controller passes 1000 times the "sleeponsend"
    * system property, so a value of 2 gives 2000 ms. An interrupt ends the pause early and is
    * swallowed.
    */
   static void sleep( int sleepTime ) {
      if ( sleepTime > 0 ) {
         try {
            Thread.sleep( sleepTime );
         }

         catch( InterruptedException ie ) {
            // ignore exception
         }
      }
   }

  static final SonicStreamException createStreamException(JMSException je)
  {
	  return createStreamException(je, null);
  }

  /**
   * Error code 6 is used unless ErrorCodes.testException matches -5, which gives 7; a null message
   * becomes "JMSException".
   */
  static final SonicStreamException createStreamException(JMSException je, String msg)
  {
	  int errorCode = 6;
	  if (ErrorCodes.testException(je, -5))
		  errorCode = 7;


	  SonicStreamException ret = createStreamException((msg == null) ? "JMSException" : msg, errorCode);
	  ret.setLinkedException(je);
    return ret;
  }

  /**
   * Only properties present on the message are appended, each as "name= value; ".
   */
  static final String getPropValues(Message msg)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("MessageProperties: ");

    // Any JMSException stops the walk, and the text built so far is still returned.
    try
    {

        String pname1 = "SonicStream_streamId";
        if (msg.propertyExists(pname1))
        {
          String v = msg.getStringProperty(pname1);
          buf.append( "\n\t"  );
          buf.append( pname1  );
          buf.append( "= "  );
          buf.append( v  );
          buf.append( "; "  );
        }

        String pname2 = "SonicStream_receiverName";
        if (msg.propertyExists(pname2))
        {
          String v = msg.getStringProperty(pname2);
          buf.append( "\n\t"  );
          buf.append( pname2  );
          buf.append( "= "  );
          buf.append( v  );
          buf.append( "; "  );
        }

        pname1 = "SonicSteam_notifyType";
        if (msg.propertyExists(pname1))
        {
          int v = msg.getIntProperty(pname1);
          buf.append( "\n\t"  );
          buf.append( pname1  );
          buf.append( "= "  );
          buf.append( String.valueOf(v) );
          buf.append( "; "  );
        }

        pname1 = "SonicStream_receiverErrorCode";
        if (msg.propertyExists(pname1))
        {
          int v = msg.getIntProperty(pname1);
          buf.append( pname1  );
          buf.append( "= "  );
          buf.append( String.valueOf(v) );
          buf.append( "; "  );
        }

        pname1 = "SonicStream_receiverErrorMsg";
        if (msg.propertyExists(pname1))
        {
          String v = msg.getStringProperty(pname1);
          buf.append( pname1  );
          buf.append( "= "  );
          buf.append( v  );
          buf.append( "; "  );
        }

	// The reply-to is the notification destination the output stream sets on its header and
	// segment messages.
	Destination d = msg.getJMSReplyTo();
	if (d != null) {
	  buf.append("JMSReplyTo= "  );
	  buf.append(d);
	  buf.append( "; "  );
	}
    }
    catch( JMSException ignore ) {
    }

    return buf.toString();
  }

}
