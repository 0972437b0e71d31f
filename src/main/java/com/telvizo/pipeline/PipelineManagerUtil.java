package com.telvizo.pipeline;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.utility.PipelineUtil;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;
import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.jms.HornetQJMSClient;
import org.hornetq.api.jms.JMSFactoryType;
import org.hornetq.core.remoting.impl.netty.NettyConnectorFactory;
import org.hornetq.core.remoting.impl.netty.TransportConstants;
import org.hornetq.jms.client.HornetQConnectionFactory;

/**
 * The manager's link to the HornetQ broker at HORNETQ_HOST and HORNETQ_PORT of the settings. The
 * senders set the message properties JOB_TYPE (an int) and, for a job meant for one machine,
 * HOST_NAME; the message's text is the job's execution context.
 */
public class PipelineManagerUtil
{
    /**
     * How long a listen waits for a message before it returns null.
     */
    private static final long RECEIVE_TIMEOUT_MILLIS = 2000;
    private static Logger objLogger = Logger.getLogger(PipelineManagerUtil.class.getName());
    /**
     * There is one per process, made on first use. Its methods that touch the connection or the
     * session are synchronized on it.
     */
    private static PipelineManagerUtil instance;

    private Connection connection;
    /** The session of the message last taken and not yet acknowledged. */
    private Session pendingSession;

    public static synchronized PipelineManagerUtil getInstance()
    {
        if (instance == null)
        {
            instance = new PipelineManagerUtil();
        }
        return instance;
    }

    /** True when a connection to the broker is open or can be made. */
    public synchronized boolean isHornetQServiceRunning()
    {
        try
        {
            // This opens a connection where none is open, so a passing check leaves it ready for
            // the next listen.
            connection();
            return true;
        }
        catch (JMSException e)
        {
            objLogger.debug("HornetQ broker not reachable: " + e.getMessage());
            return false;
        }
    }

    /**
     * The next message of jobType on the queue, for a private manager only one meant for this
     * machine; null when none comes within a short wait. The message is not acknowledged: unless
     * ackMessage is called, the next listen gives it back to the queue.
     */
    public synchronized Message listenForWorkflowJob(String queueName, boolean isPrivate, int jobType) throws JMSException
    {
        // A message that was taken but not acknowledged goes back to its queue here, before a new
        // one is taken.
        releasePendingSession();
        // Each listen gets a new session in CLIENT_ACKNOWLEDGE mode, so closing it returns its
        // unacknowledged message.
        Session session = connection().createSession(false, Session.CLIENT_ACKNOWLEDGE);
        // jobType is an int and needs no quoting: for type 3 the selector reads JOB_TYPE = 3.
        String selector = "JOB_TYPE = " + jobType;
        if (isPrivate)
        {
            // Single quotes are doubled, as a selector string literal requires: o'host becomes
            // 'o''host'.
            selector += " AND HOST_NAME = '" + PipelineUtil.getLocalHostName().replace("'", "''") + "'";
        }
        Message message = session.createConsumer(session.createQueue(queueName), selector).receive(RECEIVE_TIMEOUT_MILLIS);
        if (message == null)
        {
            // There is no message to hold, so the session is closed at once.
            session.close();
        }
        else
        {
            pendingSession = session;
        }
        return message;
    }

    public JobArguments getJobArgumentFromMessage(Message message) throws JMSException
    {
        // The message must be a TextMessage whose text is the execution context. A context that is
        // not JSON gives null.
        return JobArguments.generateJobArguments(((TextMessage) message).getText());
    }

    /** Acknowledges the message, so that it is gone from its queue. */
    public synchronized void ackMessage(Message message) throws JMSException
    {
        // In CLIENT_ACKNOWLEDGE mode this acknowledges every message of its session, and with one
        // message per session that is only this one.
        message.acknowledge();
        releasePendingSession();
    }

    private Connection connection() throws JMSException
    {
        // The connection is made on first use and again after dropConnection. The port defaults to
        // 5445.
        if (connection == null)
        {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(TransportConstants.HOST_PROP_NAME, PipelineUtil.getProperty("HORNETQ_HOST"));
            params.put(TransportConstants.PORT_PROP_NAME, PipelineUtil.getIntProperty("HORNETQ_PORT", 5445));
            HornetQConnectionFactory factory = HornetQJMSClient.createConnectionFactoryWithoutHA(JMSFactoryType.CF,
                    new TransportConfiguration(NettyConnectorFactory.class.getName(), params));
            // No buffering: a consumer holds no message beyond the one that it gives out.
            factory.setConsumerWindowSize(0);
            Connection newConnection = factory.createConnection();
            // On a broker error the connection is dropped, and the next call builds a new one.
            newConnection.setExceptionListener(e -> dropConnection());
            // No consumer receives messages until the connection is started.
            newConnection.start();
            // This is assigned only once start has succeeded, so a failed start leaves no
            // half-made connection behind.
            connection = newConnection;
        }
        return connection;
    }

    private synchronized void dropConnection()
    {
        // The pending session goes with the connection, and its unacknowledged message goes back
        // to the queue.
        pendingSession = null;
        try
        {
            // A broken connection may throw on close, and that is only logged.
            connection.close();
        }
        catch (JMSException | RuntimeException e)
        {
            objLogger.debug("Closing a broken connection: " + e.getMessage());
        }
        // This is cleared even where close failed, so the next call connects afresh.
        connection = null;
    }

    /** Closing the session returns a message that it did not acknowledge to its queue. */
    private void releasePendingSession() throws JMSException
    {
        if (pendingSession != null)
        {
            Session session = pendingSession;
            // This is cleared before closing, so a close that throws does not leave a closed
            // session pending.
            pendingSession = null;
            session.close();
        }
    }
}
