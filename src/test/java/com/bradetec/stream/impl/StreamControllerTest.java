/*
 * Exercises LargeOutputStreamController and LargeInputStreamController end to end over an
 * in-process ActiveMQ broker, each test on its own stream topic so that no test sees another's
 * segments. Helpers build the controller properties, patterned data and hand-made segment
 * messages, and read a stream to its end. Errors and Notifications collect listener callbacks
 * under their own monitor and let a test wait up to 5 seconds for them. Some tests watch the topic
 * with a plain consumer or inject segments to check the wire format and error codes; others run a
 * sender and a receiver together. Every connection is opened through connect, so the @After method
 * closes all of them whether the test passes or fails.
 */
package com.bradetec.stream.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.stream.SonicStream;
import com.bradetec.stream.SonicStreamException;
import com.bradetec.stream.SonicStreamExceptionListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.broker.BrokerRegistry;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import progress.message.jclient.ConnectionFactory;

/**
 * The streaming jobs, run through the two controllers on connections to the in-process broker.
 */
public class StreamControllerTest
{
    /**
     * One in-memory broker named localhost, shared by every test except the dropped-connection
     * one; tests are kept apart only by topic name.
     */
    private static final String URL = "vm://localhost?broker.persistent=false";

    /** A delivery or reader that never wakes fails its test instead of hanging the build. */
    @Rule
    public Timeout m_timeout = Timeout.seconds( 60 );

    /**
     * JUnit makes a new instance for each test method, so this list holds only the current test's
     * connections.
     */
    private final List<Connection> m_connections = new ArrayList<Connection>();

    @After
    public void closeConnections() throws Exception
    {
        // A JMSException from one connection does not keep the others open.
        for (Connection c : m_connections)
        {
            try
            {
                c.close();
            }
            catch (javax.jms.JMSException dropped)
            {
                // a connection whose broker was stopped cannot say goodbye
            }
        }
    }

    /**
     * Opens and records a connection without starting it, so tests that consume directly start
     * their own.
     */
    private Connection connect( String url ) throws Exception
    {
        Connection c = new ConnectionFactory( url ).createConnection( null, null );
        m_connections.add( c );
        return c;
    }

    /**
     * Base properties for both controllers; tests put their overrides into the returned table
     * before building a controller. The 100-byte segment size makes a few hundred bytes span
     * several segments.
     */
    private static Hashtable props( String topic )
    {
        Hashtable h = new Hashtable();
        h.put( "StreamTopicProperty", topic );
        h.put( "ApplicationNameProperty", "test" );
        h.put( "UseTempStreamTopicProperty", Boolean.FALSE );
        h.put( "SegmentSizeProperty", Integer.valueOf( 100 ) );
        h.put( "SegmentTimeoutProperty", Integer.valueOf( 5 ) );
        h.put( "ReadaheadWindowSizeProperty", Integer.valueOf( 64 ) );
        h.put( "DeliveryModeProperty", Integer.valueOf( DeliveryMode.NON_PERSISTENT ) );
        h.put( "DebugFlagsProperty", Integer.valueOf( 0 ) );
        return h;
    }

    /**
     * Byte i is (byte)(i * 7), so shifted or lost bytes show up in comparisons; byte 37 is 259
     * truncated to 3.
     */
    private static byte[] data( int length )
    {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++)
        {
            b[i] = (byte) (i * 7);
        }
        return b;
    }

    /**
     * Reads until -1 in 64-byte chunks, smaller than a segment, so reads end partway through a
     * segment and must resume there.
     */
    private static byte[] readAll( InputStream in ) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64];
        int n;
        while ((n = in.read( buf )) >= 0)
        {
            out.write( buf, 0, n );
        }
        return out.toByteArray();
    }

    /** Collects what reaches a controller's exception listener. */
    static class Errors implements SonicStreamExceptionListener
    {
        /**
         * Kept in step with errors: the stream at index i came with the error at index i, and it
         * may be null.
         */
        final List<SonicStream> streams = new ArrayList<SonicStream>();
        final List<SonicStreamException> errors = new ArrayList<SonicStreamException>();

        public synchronized void onStreamException( SonicStream stream, SonicStreamException e )
        {
            streams.add( stream );
            errors.add( e );
            notifyAll();
        }

        /**
         * Waits until at least count errors have arrived or 5 seconds have passed, then returns
         * the count-th one, counting from 1, so await(2) returns the second. The 100 ms wait
         * rechecks the deadline even when no notify comes, and the assertion fails the test if too
         * few errors arrived.
         */
        synchronized SonicStreamException await( int count ) throws InterruptedException
        {
            long end = System.currentTimeMillis() + 5000;
            while (errors.size() < count && System.currentTimeMillis() < end)
            {
                wait( 100 );
            }
            assertTrue( "expected " + count + " errors, got " + errors, errors.size() >= count );
            return errors.get( count - 1 );
        }
    }

    /** Collects the notifications that reach a sender. */
    static class Notifications implements com.bradetec.stream.SonicStreamListener
    {
        final List<String> ids = new ArrayList<String>();
        final List<Message> messages = new ArrayList<Message>();

        public synchronized void onStreamNotification( String streamId, Message msg )
        {
            ids.add( streamId );
            messages.add( msg );
            notifyAll();
        }

        /**
         * Waits in the same way as Errors.await, but for the first notification only.
         */
        synchronized Message await() throws InterruptedException
        {
            long end = System.currentTimeMillis() + 5000;
            while (messages.isEmpty() && System.currentTimeMillis() < end)
            {
                wait( 100 );
            }
            assertFalse( "no notification arrived", messages.isEmpty() );
            return messages.get( 0 );
        }
    }

    /**
     * Passes only if the call throws SonicStreamException with the given code. fail throws
     * AssertionError, which the catch does not take, so a call that returns normally fails the
     * test; any other exception propagates.
     */
    private static void assertCode( int code, ThrowingCall call ) throws Exception
    {
        try
        {
            call.run();
            fail( "expected error code " + code );
        }
        catch (SonicStreamException e)
        {
            // The exception's message becomes the assertion text, so a wrong code shows what was
            // raised.
            assertEquals( e.getMessage(), code, e.getErrorCode() );
        }
    }

    interface ThrowingCall
    {
        void run() throws Exception;
    }

    interface Check
    {
        boolean holds() throws Exception;
    }

    /** Polls for up to 5 seconds until the check holds. */
    private static void await( Check check ) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        while (!check.holds() && System.currentTimeMillis() < end)
        {
            Thread.sleep( 20 );
        }
        // Evaluates the check once more after the loop, so a check that becomes true right at the
        // deadline still passes.
        assertTrue( check.holds() );
    }

    private static void awaitFull( LargeInputStreamController in ) throws Exception
    {
        await( () -> in.isFullStreamAvailable() );
    }

    // ---- send a stream

    @Test
    public void sendPutsHeaderAndNumberedSegmentsOnTheTopic() throws Exception
    {
        Connection raw = connect( URL );
        Session s = raw.createSession( false, Session.AUTO_ACKNOWLEDGE );
        // Subscribes and starts before the controller sends, because a topic delivers to this
        // consumer only what is published while it exists.
        MessageConsumer topic = s.createConsumer( s.createTopic( "send" ) );
        raw.start();

        LargeOutputStreamController out = new LargeOutputStreamController( props( "send" ), connect( URL ) );
        SonicStream stream = out.createStream( "s1" );
        OutputStream os = stream.getOutputStream();
        // Writing 201 bytes as 1, 150 and 50 uses all three write forms and crosses both segment
        // boundaries: after 151 bytes one 100-byte segment is out, after 201 a second.
        byte[] sent = data( 201 );
        os.write( sent[0] );
        os.write( java.util.Arrays.copyOfRange( sent, 1, 151 ) );
        os.write( sent, 151, 50 );
        // flush sends the single leftover byte as a short segment. The header is counted too, so
        // header plus 100, 100 and 1 make four segments.
        os.flush();
        assertEquals( 201, out.getCurrentStreamStatus().getBytesTransferred() );
        assertEquals( 4, out.getCurrentStreamStatus().getSegmentsTransferred() );
        out.releaseStream( stream );
        // Once the stream is released the controller has no current stream, so its status is null.
        assertNull( out.getCurrentStreamStatus() );

        // The header is at sequence 0, its reply-to is where receivers send notifications, and its
        // timestamp must repeat on every segment.
        Message header = topic.receive( 5000 );
        assertEquals( 0, header.getLongProperty( "SonicStreamX_seq" ) );
        assertEquals( "s1", header.getStringProperty( "SonicStream_streamId" ) );
        assertEquals( out.getNotificationDestination(), header.getJMSReplyTo() );
        long timestamp = header.getLongProperty( "SonicStreamX_timestamp" );

        // The 1-byte segment is the flushed remainder; the empty one is the end segment sent by
        // releaseStream.
        int[] lengths = { 100, 100, 1, 0 };
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (int i = 0; i < lengths.length; i++)
        {
            BytesMessage seg = (BytesMessage) topic.receive( 5000 );
            assertEquals( i + 1, seg.getLongProperty( "SonicStreamX_seq" ) );
            assertEquals( timestamp, seg.getLongProperty( "SonicStreamX_timestamp" ) );
            assertEquals( lengths[i], seg.getBodyLength() );
            assertEquals( i == 3, seg.propertyExists( "SonicStreamX_flags" ) );
            byte[] body = new byte[lengths[i]];
            seg.readBytes( body );
            got.write( body );
        }
        assertNull( topic.receive( 200 ) );
        assertArrayEquals( sent, got.toByteArray() );
    }

    // ---- receive a stream

    @Test
    public void partStreamIsReadBackInOrderThenEnds() throws Exception
    {
        LargeInputStreamController in = new LargeInputStreamController( props( "receive" ), connect( URL ) );
        LargeOutputStreamController out = new LargeOutputStreamController( props( "receive" ), connect( URL ) );
        byte[] sent = data( 450 );
        SonicStream os = out.createStream( "s2" );
        os.getOutputStream().write( sent, 0, 250 );
        // The flush after 250 bytes sends 100, 100 and a short 50-byte segment but no end segment,
        // so only a part stream can be offered.
        os.getOutputStream().flush();

        await( () -> in.isPartStreamAvailable() );
        assertFalse( in.isFullStreamAvailable() );
        SonicStream is = in.getNextStream( 5 );
        assertNotNull( is );
        assertEquals( "s2", is.getHeaderMessage().getStringProperty( "SonicStream_streamId" ) );
        InputStream r = is.getInputStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        got.write( r.read() );
        byte[] buf = new byte[20];
        assertEquals( 9, r.read( buf, 0, 9 ) );
        got.write( buf, 0, 9 );
        // After 10 bytes, available counts the 90 left in the first 100-byte segment, not anything
        // in later segments.
        assertEquals( 90, r.available() );
        assertEquals( 5, r.skip( 5 ) );
        // skip passes over bytes 10 to 14, so the expected copy takes them straight from sent to
        // keep the comparison whole.
        got.write( sent, 10, 5 );

        os.getOutputStream().write( sent, 250, 200 );
        // The last 200 bytes go out as two 100-byte segments, and releaseStream adds the end
        // segment, after which reading reaches -1.
        out.releaseStream( os );
        got.write( readAll( r ) );
        assertEquals( -1, r.read() );
        assertArrayEquals( sent, got.toByteArray() );
        // the header and six segments: four of 100, one of 50 and the empty end segment
        assertEquals( 450, is.getStreamStatus().getBytesTransferred() );
        assertEquals( 7, is.getStreamStatus().getSegmentsTransferred() );
        in.releaseStream( is );
        assertFalse( in.isPartStreamAvailable() );
    }

    @Test
    public void fullStreamIsHandedOutOnceComplete() throws Exception
    {
        LargeInputStreamController in = new LargeInputStreamController( props( "receiveFull" ), connect( URL ) );
        LargeOutputStreamController out = new LargeOutputStreamController( props( "receiveFull" ), connect( URL ) );
        byte[] sent = data( 1234 );
        SonicStream os = out.createStream( "full" );
        os.getOutputStream().write( sent );
        // Without an end segment the stream is not full, so this short wait ends with null.
        assertNull( in.getNextFullStream( 1 ) );
        out.releaseStream( os );

        awaitFull( in );
        SonicStream is = in.getNextFullStream( 5 );
        assertEquals( "full", is.getStreamId() );
        assertArrayEquals( sent, readAll( is.getInputStream() ) );
        in.releaseStream( is );
    }

    @Test
    public void segmentRedeliveredAfterItWasReadIsDiscarded() throws Exception
    {
        LargeInputStreamController in = new LargeInputStreamController( props( "receiveAgain" ), connect( URL ) );
        LargeOutputStreamController out = new LargeOutputStreamController( props( "receiveAgain" ), connect( URL ) );
        Session s = connect( URL ).createSession( false, Session.AUTO_ACKNOWLEDGE );
        SonicStream os = out.createStream( "again" );
        // With 100-byte segments, 150 bytes send one segment and keep 50 buffered until release.
        os.getOutputStream().write( data( 150 ) );
        final SonicStream is = in.getNextStream( 5 );
        InputStream r = is.getInputStream();
        assertEquals( 100, r.read( new byte[100] ) );

        long timestamp = is.getHeaderMessage().getLongProperty( "SonicStreamX_timestamp" );
        // Resends sequence 1 from outside the controller, with the stream's own id and timestamp,
        // after the reader has consumed the real one; the controller must drop it, not append it.
        s.createProducer( s.createTopic( "receiveAgain" ) ).send( segment( s, "again", 1, Long.valueOf( timestamp ) ) );
        // The header and first segment count as transferred and the copy as discarded: 2 + 1 = 3.
        await( () -> is.getStreamStatus().getSegmentsTransferred() + is.getStreamStatus().getSegmentsDiscarded() == 3 );
        assertEquals( 1, is.getStreamStatus().getSegmentsDiscarded() );
        out.releaseStream( os );
        // Only the buffered 50 bytes follow; the copy's 10 bytes never reach the reader.
        assertEquals( 50, r.read( new byte[100] ) );
        assertEquals( -1, r.read() );
    }

    // ---- notifications from receiver to sender

    @Test
    public void receiverErrorReachesSenderAsTypeThreeNotification() throws Exception
    {
        Hashtable p = props( "notify" );
        p.put( "SegmentTimeoutProperty", Integer.valueOf( 1 ) );
        LargeInputStreamController in = new LargeInputStreamController( p, connect( URL ) );
        LargeOutputStreamController out = new LargeOutputStreamController( p, connect( URL ) );
        Notifications sender = new Notifications();
        out.registerNotificationListener( sender );

        SonicStream os = out.createStream( "late" );
        os.getOutputStream().write( data( 100 ) );
        SonicStream is = in.getNextStream( 5 );
        // read returns the 100 bytes written so far, not the 200 the buffer could hold.
        assertEquals( 100, is.getInputStream().read( new byte[200] ) );
        // no further segment comes within the segment timeout
        final InputStream r = is.getInputStream();
        assertCode( 2, () -> r.read() );
        // The second read fails with the same code, and the stream's status keeps that code.
        assertCode( 2, () -> r.read() );
        assertEquals( 2, ((LSStatus) is.getStreamStatus()).getErrorCode() );

        // No exception is passed, so the receiver error code 2 in the notification comes from the
        // stream's status. The receiver name is the ApplicationNameProperty, test.
        in.sendNotification( is, in.buildSenderNotification( 3, is, null ) );
        Message n = sender.await();
        assertEquals( "late", sender.ids.get( 0 ) );
        assertEquals( 3, n.getIntProperty( "SonicSteam_notifyType" ) );
        assertEquals( 2, n.getIntProperty( "SonicStream_receiverErrorCode" ) );
        assertEquals( "test", n.getStringProperty( "SonicStream_receiverName" ) );
    }

    @Test
    public void typeFourNotificationGoesToDefaultTopicWithStreamTopic() throws Exception
    {
        Hashtable p = props( "notifyDefault" );
        // With a default notification topic set, a notification built without a stream still
        // reaches the sender's listener, with a null stream id and the stream topic as reply-to.
        p.put( "StreamNotifictionTopicProperty", "notifyDefault.notify" );
        LargeInputStreamController in = new LargeInputStreamController( p, connect( URL ) );
        LargeOutputStreamController out = new LargeOutputStreamController( p, connect( URL ) );
        Notifications sender = new Notifications();
        out.registerNotificationListener( sender );

        // For a type 4 notification with an exception, the exception's code 5 becomes the receiver
        // error code.
        in.sendNotification( in.buildSenderNotification( 4, new SonicStreamException( "full", 5 ) ) );
        Message n = sender.await();
        assertNull( sender.ids.get( 0 ) );
        assertEquals( 4, n.getIntProperty( "SonicSteam_notifyType" ) );
        assertEquals( 5, n.getIntProperty( "SonicStream_receiverErrorCode" ) );
        assertEquals( "notifyDefault", ((Topic) n.getJMSReplyTo()).getTopicName() );
    }

    // ---- error reporting

    private Message segment( Session s, String id, long seq, Long timestamp ) throws Exception
    {
        // Builds a segment by hand. The id and timestamp are left off when null, to trigger the
        // controller's checks, and the body is 10 zero bytes.
        BytesMessage m = s.createBytesMessage();
        if (id != null)
        {
            m.setStringProperty( "SonicStream_streamId", id );
        }
        m.setLongProperty( "SonicStreamX_seq", seq );
        if (timestamp != null)
        {
            m.setLongProperty( "SonicStreamX_timestamp", timestamp.longValue() );
        }
        m.writeBytes( new byte[10] );
        return m;
    }

    @Test
    public void segmentOfUnknownStreamIsReportedOnceThenCounted() throws Exception
    {
        LargeInputStreamController in = new LargeInputStreamController( props( "unknownStream" ), connect( URL ) );
        Errors errors = new Errors();
        in.registerExceptionListener( errors );
        Session s = connect( URL ).createSession( false, Session.AUTO_ACKNOWLEDGE );
        MessageProducer p = s.createProducer( s.createTopic( "unknownStream" ) );
        // Sequences 2 and 3 of a stream whose header never came.
        p.send( segment( s, "ghost", 2, Long.valueOf( 1 ) ) );
        p.send( segment( s, "ghost", 3, Long.valueOf( 1 ) ) );
        // a marker after the two segments: a message with no stream id, reported with code 8
        p.send( segment( s, null, 1, Long.valueOf( 1 ) ) );

        // Code 3 is reported only for the first orphan segment; the second is counted on the same
        // discard stream.
        assertEquals( 3, errors.await( 1 ).getErrorCode() );
        assertEquals( 8, errors.await( 2 ).getErrorCode() );
        // Exactly two errors: the second ghost segment, handled before the marker, raised none.
        assertEquals( 2, errors.errors.size() );
        SonicStream discard = errors.streams.get( 0 );
        assertEquals( "ghost", discard.getStreamId() );
        assertEquals( 2, discard.getStreamStatus().getSegmentsDiscarded() );
        assertFalse( in.isPartStreamAvailable() );
    }

    @Test
    public void wrongTypeAndMissingTimestampAreReported() throws Exception
    {
        LargeInputStreamController in = new LargeInputStreamController( props( "wrongType" ), connect( URL ) );
        Errors errors = new Errors();
        in.registerExceptionListener( errors );
        Session s = connect( URL ).createSession( false, Session.AUTO_ACKNOWLEDGE );
        MessageProducer p = s.createProducer( s.createTopic( "wrongType" ) );
        TextMessage text = s.createTextMessage( "not a segment" );
        text.setStringProperty( "SonicStream_streamId", "t" );
        text.setLongProperty( "SonicStreamX_seq", 1 );
        // A text message that has a stream id and a sequence is rejected with code 1.
        p.send( text );
        p.send( segment( s, "t", 1, null ) );
        // A timestamp of 0 is reported like a missing one, with code 8.
        p.send( segment( s, "t", 1, Long.valueOf( 0 ) ) );

        assertEquals( 1, errors.await( 1 ).getErrorCode() );
        assertEquals( 8, errors.await( 2 ).getErrorCode() );
        assertEquals( 8, errors.await( 3 ).getErrorCode() );
        // That error belongs to no stream, so the listener got null.
        assertNull( errors.streams.get( 2 ) );
    }

    @Test
    public void duplicateOfCompleteStreamIsDiscarded() throws Exception
    {
        LargeInputStreamController in = new LargeInputStreamController( props( "duplicate" ), connect( URL ) );
        Errors errors = new Errors();
        in.registerExceptionListener( errors );
        LargeOutputStreamController out = new LargeOutputStreamController( props( "duplicate" ), connect( URL ) );
        byte[] first = data( 150 );
        SonicStream os = out.createStream( "dup" );
        os.getOutputStream().write( first );
        out.releaseStream( os );
        // The first dup stream is complete before a second one with the same id is sent.
        awaitFull( in );

        Thread.sleep( 5 );
        os = out.createStream( "dup" );
        os.getOutputStream().write( data( 50 ) );
        out.releaseStream( os );

        // The second stream is reported with code 5 and dropped; getNextFullStream still hands out
        // the first stream's 150 bytes.
        assertEquals( 5, errors.await( 1 ).getErrorCode() );
        assertEquals( "dup", errors.streams.get( 0 ).getStreamId() );
        SonicStream is = in.getNextFullStream( 5 );
        assertArrayEquals( first, readAll( is.getInputStream() ) );
    }

    @Test
    public void newStreamFailsTheIncompleteCurrentOne() throws Exception
    {
        LargeInputStreamController in = new LargeInputStreamController( props( "incomplete" ), connect( URL ) );
        LargeOutputStreamController out1 = new LargeOutputStreamController( props( "incomplete" ), connect( URL ) );
        LargeOutputStreamController out2 = new LargeOutputStreamController( props( "incomplete" ), connect( URL ) );
        // Stream a gets one 100-byte segment and never an end segment.
        out1.createStream( "a" ).getOutputStream().write( data( 100 ) );
        SonicStream a = in.getNextStream( 5 );
        assertEquals( "a", a.getStreamId() );

        SonicStream b = out2.createStream( "b" );
        // A complete stream b from another sender arrives while a is still open.
        b.getOutputStream().write( data( 100 ) );
        out2.releaseStream( b );
        awaitFull( in );

        // what already arrived can still be read, then the error shows
        final InputStream r = a.getInputStream();
        assertEquals( 100, r.read( new byte[100] ) );
        // Reading past the data that arrived fails with code 4 instead of waiting for more.
        assertCode( 4, () -> r.read() );
        in.releaseStream( a );
        assertEquals( "b", in.getNextFullStream( 5 ).getStreamId() );
    }

    @Test
    public void droppedConnectionFailsBothSidesWithCodeSeven() throws Exception
    {
        // A broker of its own, so stopping it leaves the shared localhost broker running.
        String url = "vm://dropping?broker.persistent=false&broker.useJmx=false";
        final LargeInputStreamController in = new LargeInputStreamController( props( "dropped" ), connect( url ) );
        LargeOutputStreamController out = new LargeOutputStreamController( props( "dropped" ), connect( url ) );
        Errors inErrors = new Errors();
        Errors outErrors = new Errors();
        in.registerExceptionListener( inErrors );
        out.registerExceptionListener( outErrors );
        final OutputStream os = out.createStream( "cut" ).getOutputStream();
        // One byte is written so that a stream is in progress when the broker goes away.
        os.write( 1 );

        BrokerRegistry.getInstance().lookup( "dropping" ).stop();

        assertEquals( 7, inErrors.await( 1 ).getErrorCode() );
        assertEquals( 7, outErrors.await( 1 ).getErrorCode() );
        // After the drop, calls on both controllers and on the open stream fail with code 7, even
        // a one-byte write.
        assertCode( 7, () -> in.getNextStream( 1 ) );
        assertCode( 7, () -> in.isFullStreamAvailable() );
        assertCode( 7, () -> os.write( 2 ) );
    }

    // ---- read-ahead window

    @Test
    public void fullWindowHoldsDeliveryUntilTheReaderReads() throws Exception
    {
        Hashtable p = props( "window" );
        p.put( "SegmentSizeProperty", Integer.valueOf( 512 ) );
        // With 512-byte segments and a window of 1, the window fills well before the eight
        // segments of 4096 bytes and the end segment are all delivered.
        p.put( "ReadaheadWindowSizeProperty", Integer.valueOf( 1 ) );
        LargeInputStreamController in = new LargeInputStreamController( p, connect( URL ) );
        LargeOutputStreamController out = new LargeOutputStreamController( p, connect( URL ) );
        byte[] sent = data( 4096 );
        SonicStream os = out.createStream( "big" );
        os.getOutputStream().write( sent );
        out.releaseStream( os );

        // Half a second is time enough for delivery, yet the stream is still not full because the
        // window holds the rest back.
        Thread.sleep( 500 );
        assertFalse( in.isFullStreamAvailable() );
        long start = System.currentTimeMillis();
        // With the window full the stream can never become full, so getNextFullStream fails with
        // code 1 at once instead of waiting out its timeout; the elapsed-time check keeps that
        // under 2 seconds.
        assertCode( 1, () -> in.getNextFullStream( 5 ) );
        assertTrue( System.currentTimeMillis() - start < 2000 );

        // Reading through getNextStream frees the window, delivery resumes, and all 4096 bytes
        // come back.
        SonicStream is = in.getNextStream( 5 );
        assertArrayEquals( sent, readAll( is.getInputStream() ) );
    }

    // ---- closing

    @Test
    public void closedControllersAndTheirStreamsRefuseCalls() throws Exception
    {
        final LargeInputStreamController in = new LargeInputStreamController( props( "closing" ), connect( URL ) );
        final LargeOutputStreamController out = new LargeOutputStreamController( props( "closing" ), connect( URL ) );
        final OutputStream os = out.createStream( "c" ).getOutputStream();
        os.write( data( 10 ) );
        // After close, both the controller and the stream it created refuse calls with code 1.
        out.close();
        assertCode( 1, () -> out.createStream( "d" ) );
        assertCode( 1, () -> os.write( 1 ) );

        // close sent the end segment, so the stream arrives complete
        awaitFull( in );
        final InputStream is = in.getNextFullStream( 5 ).getInputStream();
        // The input stream was taken before close, yet reading it afterwards also fails with code
        // 1.
        in.close();
        assertCode( 1, () -> in.getNextStream( 1 ) );
        assertCode( 1, () -> in.isPartStreamAvailable() );
        assertCode( 1, () -> is.read() );
    }

    @Test
    public void deliveryThatFillsTheWindowAfterCloseDoesNotWait() throws Exception
    {
        Hashtable p = props( "closingWindow" );
        p.put( "ReadaheadWindowSizeProperty", Integer.valueOf( 1 ) );
        final LargeInputStreamController in = new LargeInputStreamController( p, connect( URL ) );
        // the header and a segment that fills the window, as the delivery thread gets them
        Connection raw = connect( URL );
        Session s = raw.createSession( false, Session.AUTO_ACKNOWLEDGE );
        // The feed topic is not the controller's stream topic, so only the test's own consumer
        // gets these messages, and the test hands them over itself.
        MessageConsumer feed = s.createConsumer( s.createTopic( "closingFeed" ) );
        raw.start();
        MessageProducer fp = s.createProducer( s.createTopic( "closingFeed" ) );
        fp.send( segment( s, "w", 0, Long.valueOf( 1 ) ) );
        BytesMessage big = (BytesMessage) segment( s, "w", 1, Long.valueOf( 1 ) );
        // With the 10 bytes from segment plus 2000 more, the body holds 2010 bytes.
        big.writeBytes( new byte[2000] );
        fp.send( big );
        final Message header = feed.receive( 5000 );
        final Message segment = feed.receive( 5000 );

        // close signals before the delivery thread reaches the full window
        in.close();
        // Calls onMessage directly, as the delivery thread would. After close it must return
        // rather than wait for room that the closed reader will never free.
        Thread delivery = new Thread( () -> { in.onMessage( header ); in.onMessage( segment ); } );
        // A daemon thread, so if it hangs it cannot keep the JVM alive.
        delivery.setDaemon( true );
        delivery.start();
        delivery.join( 5000 );
        // A thread still alive after 5 seconds would mean onMessage blocked on the full window.
        assertFalse( delivery.isAlive() );
    }
}
