/*
 * Starts the HornetQ broker once for the class and stops it afterwards. The first test puts
 * messages on the manager's queues over plain JMS. It checks how PipelineManagerUtil takes them:
 * by the JOB_TYPE property, optionally by HOST_NAME, and again on each listen until the message is
 * acknowledged. The second test runs the manager as a child process while the broker is up.
 */
package com.telvizo.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import broker.HornetQBroker;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.jms.HornetQJMSClient;
import org.hornetq.api.jms.JMSFactoryType;
import org.hornetq.core.remoting.impl.netty.NettyConnectorFactory;
import org.hornetq.core.remoting.impl.netty.TransportConstants;
import org.hornetq.jms.server.embedded.EmbeddedJMS;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Against the broker of stubs/HornetQBroker, started in this process. */
public class PipelineManagerUtilTest
{
    private static EmbeddedJMS broker;

    @BeforeClass
    public static void startBroker() throws Exception
    {
        broker = HornetQBroker.start();
    }

    @AfterClass
    public static void stopBroker() throws Exception
    {
        broker.stop();
    }

    @Test
    public void listenTakesMessagesOfItsJobTypeAndHostUntilAcknowledged() throws Exception
    {
        PipelineManagerUtil queues = PipelineManagerUtil.getInstance();
        assertTrue(queues.isHornetQServiceRunning());
        send("MutationPipelineQueue", "{\"jobID\":\"Q5\",\"jobType\":5}", 5, null);
        // A listen for type 0 ignores the type 5 message.
        assertNull(queues.listenForWorkflowJob("MutationPipelineQueue", false, 0));
        Message reference = queues.listenForWorkflowJob("MutationPipelineQueue", false, 5);
        assertEquals("Q5", queues.getJobArgumentFromMessage(reference).getJobID());
        queues.ackMessage(reference);
        // Once acknowledged, the message is gone and the queue is empty.
        assertNull(queues.listenForWorkflowJob("MutationPipelineQueue", false, 5));

        send("DesignPipelineQueue", "{\"jobID\":\"Q3\",\"jobType\":3}", 3, "another-host");
        // With true, only messages naming this host are taken; Q3 names another host.
        assertNull(queues.listenForWorkflowJob("DesignPipelineQueue", true, 3));
        // With false, the host is not checked.
        assertEquals("Q3", queues.getJobArgumentFromMessage(queues.listenForWorkflowJob("DesignPipelineQueue", false, 3)).getJobID());
        // Taken and not acknowledged: the next listen gets it again.
        Message again = queues.listenForWorkflowJob("DesignPipelineQueue", false, 3);
        assertEquals("Q3", queues.getJobArgumentFromMessage(again).getJobID());
        queues.ackMessage(again);
        assertNull(queues.listenForWorkflowJob("DesignPipelineQueue", false, 3));

        // Sent with this host, so the host-checking listen takes it.
        send("DownloadDesignPipelineQueue", "{\"jobID\":\"Q4\",\"jobType\":4}", 4, ManagerHarness.HOST);
        Message own = queues.listenForWorkflowJob("DownloadDesignPipelineQueue", true, 4);
        assertEquals("Q4", queues.getJobArgumentFromMessage(own).getJobID());
        // Acknowledged, so no message is left on this queue for later listens.
        queues.ackMessage(own);
    }

    @Test
    public void managerRunsAWaitingJobWhileTheBrokerIsUp() throws Exception
    {
        ManagerHarness harness = new ManagerHarness();
        harness.addJob("B0", 0, "Waiting", ManagerHarness.HOST, "{}", "mutationJob");
        ManagerHarness.Result run = harness.run("" + System.currentTimeMillis());
        assertEquals(0, run.exitCode);
        // Unlike in JobTypesTest, this run finds the broker up and still completes the waiting
        // job.
        assertTrue(run.output.contains("HornetQ service is running"));
        assertEquals("Completed", harness.status("job_summary", "job_id", "B0"));
    }

    private static void send(String queue, String executionContext, int jobType, String host) throws JMSException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        // Fixed port 5445 on the connector's default host; it has to match the HORNETQ_PORT the
        // broker started with.
        params.put(TransportConstants.PORT_PROP_NAME, 5445);
        // Closing the connection at the end of the block also closes its session and producer.
        try (Connection connection = HornetQJMSClient.createConnectionFactoryWithoutHA(JMSFactoryType.CF,
                new TransportConfiguration(NettyConnectorFactory.class.getName(), params)).createConnection())
        {
            // The session is not transacted, so the send is delivered without a commit.
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            TextMessage message = session.createTextMessage(executionContext);
            message.setIntProperty("JOB_TYPE", jobType);
            // Q5 is sent with no HOST_NAME property at all.
            if (host != null)
            {
                message.setStringProperty("HOST_NAME", host);
            }
            session.createProducer(session.createQueue(queue)).send(message);
        }
    }
}
