/*
 * Example: sends a file as a stream with LargeOutputStreamController and reads it back with
 * LargeInputStreamController on a second connection, then sends a few messages through a paced
 * QueueSender to a plain receiver. Everything runs on the in-process broker of the broker client
 * stand-in in stubs/. Run it as README.md shows.
 */
import com.bradetec.stream.SonicStream;
import com.bradetec.stream.StreamStatus;
import com.bradetec.stream.impl.LargeInputStreamController;
import com.bradetec.stream.impl.LargeOutputStreamController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

public class StreamExample {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        // Exactly one argument is accepted; any other count leaves file null, which leads to the
        // usage message.
        Path file = (args.length == 1) ? Paths.get(args[0]) : null;
        if (file == null || !Files.isRegularFile(file) || !Files.isReadable(file)) {
            System.err.println("usage: java -cp <build classpath> example/StreamExample.java <readable file>");
            // Exit status 2 marks a usage error, and no connection has been opened yet.
            System.exit(2);
        }
        // The whole file is kept in memory so that the bytes read back can be compared with it.
        byte[] data = Files.readAllBytes(file);

        // ---- a stream: sent on one connection, read back on another
        progress.message.jclient.ConnectionFactory factory = new progress.message.jclient.ConnectionFactory();
        // Sending and receiving use separate connections; the shared stream topic is what joins
        // them.
        Connection sending = factory.createConnection(null, null);
        Connection receiving = factory.createConnection(null, null);
        Hashtable props = new Hashtable();
        props.put("StreamTopicProperty", "example.stream");
        props.put("ApplicationNameProperty", "example");
        props.put("UseTempStreamTopicProperty", Boolean.FALSE);
        // With 8192-byte segments a 20000-byte file goes out as 8192, 8192 and 3616 bytes,
        // followed by the empty end segment that release sends.
        props.put("SegmentSizeProperty", Integer.valueOf(8192));
        props.put("SegmentTimeoutProperty", Integer.valueOf(10));
        props.put("ReadaheadWindowSizeProperty", Integer.valueOf(64));
        props.put("DeliveryModeProperty", Integer.valueOf(DeliveryMode.NON_PERSISTENT));
        props.put("DebugFlagsProperty", Integer.valueOf(0));
        // Both controllers get the same table, so they use the same stream topic and segment size.
        LargeInputStreamController in = new LargeInputStreamController(props, receiving);
        LargeOutputStreamController out = new LargeOutputStreamController(props, sending);

        // the read-ahead window is smaller than most files, so the sender writes while this reads
        SonicStream outStream = out.createStream(file.getFileName().toString());
        Thread writer = new Thread(() -> {
            try {
                // Writes everything in one call, then releases the stream, which sends the end
                // segment that lets the reader reach end of stream.
                outStream.getOutputStream().write(data);
                out.releaseStream(outStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        writer.start();
        // Takes the stream as soon as it starts rather than once it is complete, so reading
        // overlaps the writer.
        SonicStream inStream = in.getNextStream(10);
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        InputStream is = inStream.getInputStream();
        byte[] buf = new byte[4096];
        // read returns -1 only after the end segment has been read.
        for (int n; (n = is.read(buf)) >= 0;) {
            back.write(buf, 0, n);
        }
        // Joined after reading, so the sender status printed below is final.
        writer.join();
        System.out.println("read " + back.size() + " of " + data.length + " bytes; match: " + Arrays.equals(data, back.toByteArray()));
        print("sender", outStream.getStreamStatus());
        print("receiver", inStream.getStreamStatus());
        in.releaseStream(inStream);
        in.close();
        out.close();

        // ---- paced sending: batches of 3, the rest committed on close
        progress.message.jclient.mp.QueueConnectionFactory paced = new progress.message.jclient.mp.QueueConnectionFactory();
        paced.setAdaptivePacing(Boolean.TRUE);
        // Seven sends with a batch size of 3 make two full batches and leave one message that the
        // sender's close commits.
        paced.setAdaptivePacingBatchSize(Integer.valueOf(3));
        paced.setAdaptivePacingTimer(Integer.valueOf(100));
        QueueConnection pacedConnection = paced.createQueueConnection();
        // Asks for a non-transacted session, because a paced connection refuses a transacted one.
        QueueSession pacedSession = pacedConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = pacedSession.createQueue("example.queue");
        QueueSender sender = pacedSession.createSender(queue);
        // The receiver uses a plain connection without pacing. It is started so that receive can
        // deliver.
        QueueConnection plain = new progress.message.jclient.QueueConnectionFactory().createQueueConnection(null, null);
        plain.start();
        QueueReceiver receiver = plain.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
        int sent = 7;
        for (int i = 0; i < sent; i++) {
            sender.send(pacedSession.createTextMessage("message " + i));
        }
        // Closing the sender commits its last partial batch; until then the receiver cannot see
        // that message.
        sender.close();
        int received = 0;
        // Counts until 2 seconds pass with no message, so a batch that is never committed shows up
        // as fewer than 7.
        while (receiver.receive(2000) != null) {
            received++;
        }
        System.out.println("paced queue: received " + received + " of " + sent);
        // The cast reaches the pacing statistics, which plain javax.jms.QueueSender does not have.
        System.out.println("sender statistics: " + ((progress.message.jclient.mp.QueueSender) sender).getAdaptivePaceStatistics());
        pacedSession.close();
        pacedConnection.close();
        plain.close();
        // The stream connections are closed only at the end, after the controllers built on them.
        sending.close();
        receiving.close();
    }

    private static void print(String side, StreamStatus status) {
        // The status number indexes STR_STATUS; a finished stream gives 3, COMPLETED.
        System.out.println(side + " status: " + StreamStatus.STR_STATUS[status.getStreamStatus()]
            + ", bytes " + status.getBytesTransferred() + ", segments " + status.getSegmentsTransferred()
            + ", " + status.getTransferTime() + " ms");
    }
}
