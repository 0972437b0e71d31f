// Stand-in launcher, not part of the product: starts the real HornetQ server (hornetq-jms-server)
// on this machine, at HORNETQ_HOST and HORNETQ_PORT of the manager's settings, with the queues
// that the manager reads. Nothing is persisted. Run from the README, or started by the tests.

package broker;

import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.utility.PipelineUtil;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.core.config.impl.ConfigurationImpl;
import org.hornetq.core.remoting.impl.netty.NettyAcceptorFactory;
import org.hornetq.core.remoting.impl.netty.TransportConstants;
import org.hornetq.jms.server.config.impl.JMSConfigurationImpl;
import org.hornetq.jms.server.config.impl.JMSQueueConfigurationImpl;
import org.hornetq.jms.server.embedded.EmbeddedJMS;

public class HornetQBroker
{
    public static EmbeddedJMS start() throws Exception
    {
        ApplicationConfig.setApplicationConfigFile("/config/Pipelinemanager.properties");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(TransportConstants.HOST_PROP_NAME, PipelineUtil.getProperty("HORNETQ_HOST"));
        params.put(TransportConstants.PORT_PROP_NAME, PipelineUtil.getIntProperty("HORNETQ_PORT", 5445));
        ConfigurationImpl configuration = new ConfigurationImpl();
        configuration.setPersistenceEnabled(false);
        configuration.setSecurityEnabled(false);
        String dataDir = Files.createTempDirectory("hornetq").toString();
        configuration.setPagingDirectory(dataDir + "/paging");
        configuration.setBindingsDirectory(dataDir + "/bindings");
        configuration.setJournalDirectory(dataDir + "/journal");
        configuration.setLargeMessagesDirectory(dataDir + "/large");
        configuration.getAcceptorConfigurations().add(new TransportConfiguration(NettyAcceptorFactory.class.getName(), params));

        JMSConfigurationImpl jmsConfiguration = new JMSConfigurationImpl();
        for (String queue : Arrays.asList("MutationPipelineQueue", "DesignPipelineQueue", "DownloadDesignPipelineQueue"))
        {
            jmsConfiguration.getQueueConfigurations().add(new JMSQueueConfigurationImpl(queue, null, false, "/queue/" + queue));
        }
        EmbeddedJMS broker = new EmbeddedJMS();
        broker.setConfiguration(configuration);
        broker.setJmsConfiguration(jmsConfiguration);
        broker.start();
        return broker;
    }

    public static void main(String[] args) throws Exception
    {
        start();
        System.out.println("HornetQ broker started; stop it with Ctrl+C");
        Thread.currentThread().join();
    }
}
