/*
 * Local platform for running and testing the check here, on the ports that cluster.properties
 * names: three real Kafka brokers with ZooKeeper (KafkaEmbedded), a real Kafka Connect distributed
 * worker and the schema registry stand-in, SchemaRegistryStub.
 */
package localcluster;

import com.quatalix.edp.cluster.verification.ClusterVerification;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import org.apache.kafka.connect.cli.ConnectDistributed;
import org.apache.kafka.connect.json.JsonConverter;
import org.springframework.kafka.test.rule.KafkaEmbedded;

public class LocalCluster {

  /** Starts the brokers, the schema registry and Connect, and returns once Connect answers. */
  public static Properties start() throws Exception {
    Properties config = ClusterVerification.loadConfig("cluster.properties");
    KafkaEmbedded kafka = new KafkaEmbedded(3, true);
    kafka.setKafkaPorts(9092, 9093, 9094);
    kafka.afterPropertiesSet();
    SchemaRegistryStub.start(8081, config.getProperty("username"), config.getProperty("password"));

    Properties worker = new Properties();
    worker.put("bootstrap.servers", config.getProperty("bootstrap.servers"));
    worker.put("group.id", "local-connect");
    for (String converter : new String[] {"key", "value", "internal.key", "internal.value"}) {
      worker.put(converter + ".converter", JsonConverter.class.getName());
    }
    worker.put("internal.key.converter.schemas.enable", "false");
    worker.put("internal.value.converter.schemas.enable", "false");
    worker.put("config.storage.topic", "connect-configs");
    worker.put("offset.storage.topic", "connect-offsets");
    worker.put("status.storage.topic", "connect-status");
    worker.put("rest.host.name", "localhost");
    worker.put("rest.port", "8083");
    File workerFile = File.createTempFile("connect-worker", ".properties");
    workerFile.deleteOnExit();
    try (FileWriter out = new FileWriter(workerFile)) {
      worker.store(out, null);
    }
    new Thread(() -> {
      try {
        ConnectDistributed.main(new String[] {workerFile.getPath()});
      } catch (Exception e) {
        e.printStackTrace();
      }
    }, "connect").start();

    URL connectors = new URL(config.getProperty("connector.url") + "/connectors");
    for (int attempt = 0; ; attempt++) {
      try {
        connectors.openStream().close();
        return config;
      } catch (IOException e) {
        if (attempt == 240) {
          throw e;
        }
        Thread.sleep(500);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    start();
    System.out.println("local cluster ready");
  }
}
