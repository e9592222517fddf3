/*
 * Integration tests on the local cluster, which is started once for the class. Some tests run
 * ClusterVerification.main on a properties file and read the STEP:RESULT lines it leaves in
 * cluster-status.txt, while others call ClusterVerificationHelper directly. Tests run in name
 * order and share the brokers, their topics and the status file.
 */
package com.quatalix.edp.cluster.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import localcluster.LocalCluster;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Runs against the local cluster from stubs/, started once for the class. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterCheckTest {

  /**
   * Set once by startCluster; config is the loaded cluster.properties and also serves as the
   * AdminClient settings.
   */
  private static Properties config;
  private static String brokers;

  @BeforeClass
  public static void startCluster() throws Exception {
    config = LocalCluster.start();
    brokers = config.getProperty("bootstrap.servers");
  }

  /**
   * Keeps the first two ':'-separated pieces of each line, so "PRODUCER:SUCESS" maps PRODUCER to
   * SUCESS; a line with no ':' throws, and a repeated key keeps its last value.
   */
  private static Map<String, String> runCheck(String configFile) throws Exception {
    ClusterVerification.main(new String[] {configFile});
    Map<String, String> status = new HashMap<>();
    for (String line : Files.readAllLines(Paths.get("cluster-status.txt"))) {
      status.put(line.split(":")[0], line.split(":")[1]);
    }
    return status;
  }

  @Test
  public void checkPassesEveryStep() throws Exception {
    Map<String, String> status = runCheck("cluster.properties");
    assertEquals(8, status.size());
    for (String key : new String[] {"TOPIC-CREATE", "SCHEMA", "CONNECTORE-CREATE",
        "CONNECTORE-DELETE", "PRODUCER", "CONSUMER", "TOPIC-DELETE", "CLUSTER-STATUS"}) {
      // The step name is the assertion message, so a failure names the step.
      assertEquals(key, "SUCESS", status.get(key));
    }
  }

  @Test
  public void checkWithExistingTopicFails() throws Exception {
    // the previous check's deletion of testTopic may still be under way
    for (int i = 0; !ClusterVerificationHelper.createTopic("testTopic", 1, 3, config)
        .contains("sucessfully"); i++) {
      // Allows at most 50 failed attempts 200 ms apart, about ten seconds.
      assertTrue(i < 50);
      Thread.sleep(200);
    }
    // testTopic now already exists, so the check's creation of it must fail, and the overall
    // status with it.
    Map<String, String> status = runCheck("cluster.properties");
    assertEquals("FAIL", status.get("TOPIC-CREATE"));
    assertEquals("FAIL", status.get("CLUSTER-STATUS"));
  }

  @Test
  public void checkWithConsumerWaitingPastTheCheckFails() throws Exception {
    Path slow = Files.createTempFile("slow", ".properties");
    Files.write(slow, Files.readAllLines(Paths.get("cluster.properties")));
    // The appended lines come after the copied ones, so when the file is loaded they override any
    // earlier values for these keys.
    Files.write(slow, Arrays.asList("fetch.min.bytes=1000000", "fetch.max.wait.ms=20000"),
        StandardOpenOption.APPEND);
    Map<String, String> status = runCheck(slow.toString());
    assertEquals("FAIL", status.get("CONSUMER"));
  }

  @Test
  public void createTopicReportsEachOutcomeAndDeleteTopicRemovesIt() throws Exception {
    assertEquals("topic created sucessfully",
        ClusterVerificationHelper.createTopic("adminTopic", 1, 3, config));
    assertEquals("topic already exists",
        ClusterVerificationHelper.createTopic("adminTopic", 1, 3, config));
    // Replication factor 4 exceeds the three local brokers, so creation is reported as FAIL.
    assertEquals("FAIL", ClusterVerificationHelper.createTopic("wideTopic", 1, 4, config));

    assertEquals("topic deleted sucessfully",
        ClusterVerificationHelper.deleteTopic("adminTopic", config));
    // The topic may still be listed after deleteTopic returns, so the listing is polled for up to
    // about ten seconds.
    try (AdminClient admin = AdminClient.create(config)) {
      for (int i = 0; admin.listTopics().names().get().contains("adminTopic"); i++) {
        assertTrue(i < 50);
        Thread.sleep(200);
      }
    }
  }

  @Test
  public void kafkaTemplateSendsWhatConsumerConfigsRead() throws Exception {
    ClusterVerificationHelper.kafkaTemplate(brokers).send("templateTopic", "hello").get();
    try (Consumer<String, String> consumer =
        new KafkaConsumer<>(ClusterVerificationHelper.consumerConfigs(brokers))) {
      consumer.subscribe(Collections.singletonList("templateTopic"));
      ConsumerRecords<String, String> records = consumer.poll(1000);
      // Early polls can come back empty while the consumer joins its group, so up to 31 one-second
      // polls are made; if all stay empty, next() throws.
      for (int i = 0; records.isEmpty() && i < 30; i++) {
        records = consumer.poll(1000);
      }
      assertEquals("hello", records.iterator().next().value());
    }
  }
}
