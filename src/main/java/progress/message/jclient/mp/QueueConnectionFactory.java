package progress.message.jclient.mp;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Random;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.ObjectFactory;

/**
 * An implementation of the {@link javax.jms.QueueConnectionFactory QueueConnectionFactory} interface.
 */
public class QueueConnectionFactory extends ConnectionFactory
	implements javax.jms.QueueConnectionFactory, Serializable,
	Referenceable, ObjectFactory {
        
    private static final Random randomGen = new Random(System.currentTimeMillis());
    private static final DecimalFormat dFormat = new DecimalFormat("0");
    
    /**
     * Construct a <code>QueueConnectionFactory</code> with default settings.
     *
     * @exception JMSException
     */
    public QueueConnectionFactory() throws JMSException {
	// Every constructor stores a jclient QueueConnectionFactory in cf, which holds the broker,
	// user and client ID settings. This class adds the adaptive pacing wrapper to the connections
	// it returns.
	super();
	cf = new progress.message.jclient.QueueConnectionFactory();
    }

    /**
     * Construct a <code>QueueConnectionFactory</code>.
     *
     * @param brokerURL
     *                The URL of the broker to connect to.
     * @exception JMSException
     */
    public QueueConnectionFactory(String brokerURL) throws JMSException {
	super();
	cf = new progress.message.jclient.QueueConnectionFactory(brokerURL);
    }

    /**
     * Construct a <code>QueueConnectionFactory</code>.
     *
     * @param brokerHostName The host of the broker.
     * @param brokerPort The port of the broker.
     * @param brokerProtocol The protocol used to connect to the broker.
     * @param id The user name for making connections.
     * @param pw The password for making connections.
     *
     * @exception JMSException
     */
    public QueueConnectionFactory(String brokerHostName,
				  int brokerPort,
				  String brokerProtocol,
				  String id,
				  String pw)
	throws JMSException {
	super();
	cf = new progress.message.jclient.QueueConnectionFactory(brokerHostName,
							     brokerPort,
							     brokerProtocol,
							     id,
							     pw);
    }

    /**
     * Construct a <code>QueueConnectionFactory</code>.
     *
     * @param brokerHostName The host of the broker.
     * @param brokerPort The port of the broker.
     * @param brokerProtocol The protocol used to connect to the broker.
     * @param id The user name for making connections.
     * @param pw The password for making connections.
     * @param cid The JMS client identifier for this connection.
     *
     * @exception JMSException
     */
    public QueueConnectionFactory(String brokerHostName,
				  int brokerPort,
				  String brokerProtocol,
				  String id,
				  String pw,
				  String cid)
	throws JMSException {
	super();
	cf = new progress.message.jclient.QueueConnectionFactory(brokerHostName,
							     brokerPort,
							     brokerProtocol,
							     id,
							     pw,
							     cid);
    }

    /**
     * Construct a <code>QueueConnectionFactory</code>.
     *
     * @param brokerURL
     *                The URL of the broker to connect to.
     * @param id The user name for making connections.
     *
     * @exception JMSException
     */
    public QueueConnectionFactory(String brokerURL, String id)
	throws JMSException {
	super();
	cf = new progress.message.jclient.QueueConnectionFactory(brokerURL, id);
    }

    /**
     * Construct a <code>QueueConnectionFactory</code>.
     *
     * @param brokerURL
     *                The URL of the broker to connect to.
     * @param id The user name for making connections.
     * @param pw The password for making connections.
     *
     * @exception JMSException
     */
    public QueueConnectionFactory(String brokerURL,
				  String id,
				  String pw)
	throws JMSException {
	super();
	cf = new progress.message.jclient.QueueConnectionFactory(brokerURL, id, pw);
    }

    /**
     * Construct a <code>QueueConnectionFactory</code>.
     *
     * @param brokerURL
     *                The URL of the broker to connect to.
     * @param id The user name for making connections.
     * @param pw The password for making connections.
     * @param cid The JMS client identifier for this connection.
     *
     * @exception JMSException
     */
    public QueueConnectionFactory(String brokerURL,
				  String id,
				  String pw,
				  String cid)
	throws JMSException {
	super();
	cf = new progress.message.jclient.QueueConnectionFactory(brokerURL,
							     id,
							     pw,
							     cid);
    }
    
    /**
     * Create a queue connection with the connection factory's default
     * user name and password.
     *
     * @exception JMSException if creating the queue connection fails.
     */
    public javax.jms.QueueConnection createQueueConnection() throws JMSException {
        // This goes through the two-argument form so that connections made with the default user
        // and password are wrapped and paced the same way.
        if(cf == null) {
            return null;
	}
        else {
            return this.createQueueConnection(getDefaultUser(), 
                                              getDefaultPassword());
        }
    }
    
    /**
     * Create a queue connection wrapped with this factory's adaptive pacing settings.
     */
    public javax.jms.QueueConnection createQueueConnection(String user,
							   String password)
	throws JMSException {
        QueueConnection conn;

	if(cf == null) {
	    return null;
	}

        // The cast holds because every constructor in this class stores a jclient
        // QueueConnectionFactory in cf.
        javax.jms.QueueConnection jmsConnection = ((progress.message.jclient.QueueConnectionFactory) cf).createQueueConnection(user, password);
        // The wrapper is named with this factory's connect ID.
        conn = new progress.message.mpi.QueueConnection(jmsConnection, this.getConnectID());

        // Pacing settings are read from the factory once, here. Changing them on the factory later
        // does not alter connections already created.
        conn.setAdaptivePacing(this.getAdaptivePacing());
        conn.setAdaptivePacingBatchSize(this.getAdaptivePacingBatchSize());
        conn.setAdaptivePacingTimer(this.getAdaptivePacingTimer());

	return conn;
    }

    /**
     * Return the Reference for this Referenceable.
     * @return Reference Reference describing this ObjectFactory.
     */
    @Override
    public Reference getReference() throws NamingException {
	Reference ref = null;
	if(cf != null) {
	    ref = cf.getReference();
	    // Per javax.naming.Reference, the first name is the class to rebuild and the second is the
	    // ObjectFactory class that JNDI uses to rebuild it. A null location means that factory is
	    // loaded from the local classpath.
	    Reference newRef = new Reference(
						 QueueConnectionFactory.class.getName(),
						 ConnectionFactory.class.getName(),
                     null // factory location
                     );
	    // Only newRef is returned, so anything taken from the wrapped factory's reference must
	    // reach it through addWrappedReferences.
	    addWrappedReferences(ref, newRef);
	    return newRef;
	}
	// This is reached only when there is no wrapped factory, and it returns null.
	return ref;
    }
}
