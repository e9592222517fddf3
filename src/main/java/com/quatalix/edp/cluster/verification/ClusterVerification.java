/*
 * Runs an end-to-end check of a Kafka cluster and of its schema registry and connect REST
 * services, then writes one pass/fail line per step to cluster-status.txt. main loads a properties
 * file, adds serializer, deserializer and consumer-group settings, and passes the same Properties
 * to getKafkaPerfTestDetail. That method hands the Properties to the admin, producer and consumer
 * clients alike. It creates a topic, registers an Avro schema, creates and deletes a connector,
 * starts a background producer and a listener container, waits, and then turns each outcome into a
 * status. The listener and the report share the isMessageReceived and container fields, so consume
 * must run before container.stop().
 */
package com.quatalix.edp.cluster.verification;

import com.google.gson.Gson;
import com.quatalix.edp.cluster.verification.entity.SchemaDetail;
import com.quatalix.edp.cluster.verification.entity.SchemaMapper;
import com.quatalix.edp.cluster.verification.entity.TopicConfig;
import com.quatalix.edp.cluster.verification.utils.ResponseWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.KafkaMessageListenerContainer;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.listener.config.ContainerProperties;
import org.springframework.web.client.RestTemplate;

public class ClusterVerification {

  /**
   * Each call returns a new instance, so every REST request below uses its own RestTemplate; the
   * restTemplate field is not assigned here.
   */
  public RestTemplate getRestTemplate() {
    return new RestTemplate();
  }

  /**
   * Written by the listener container's thread and read after the sleep; nothing resets it, so a
   * second run on the same instance keeps a true from an earlier run.
   */
  private boolean isMessageReceived = false;
  KafkaMessageListenerContainer<Integer, String> container;
  public RestTemplate restTemplate;

  /**
   * Builds a Basic auth header from "username:password", encoded as US-ASCII and then Base64; for
   * example, user "a" and password "b" give "Basic YTpi". A null argument is concatenated as the
   * text "null". The anonymous subclass's initializer also sets the JSON content type.
   */
  HttpHeaders createHeaders(final String username, final String password) {
    return new HttpHeaders() {
      {
        String auth = username + ":" + password;
        byte[] encodedAuth = Base64.encodeBase64(
            auth.getBytes(Charset.forName("US-ASCII")));
        String authHeader = "Basic " + new String(encodedAuth);
        set("Authorization", authHeader);
        setContentType(MediaType.APPLICATION_JSON);
      }
    };
  }

  /**
   * Returns a map from each step to "SUCESS" or "FAIL" inside a 200 response. With the default
   * error handling, a RestTemplate call that gets a 4xx or 5xx status throws, which ends the
   * method before any status is written.
   */
  public ResponseEntity<ResponseWrapper<Map<String, String>>> getKafkaPerfTestDetail(
      String schemaRegUrl, String connectoreUrl, Properties props)
      throws Exception {
    ResponseWrapper<Map<String, String>> responseStatus = new ResponseWrapper<>();
    final Map<String, String> resultMap = new HashMap<>();
    final String schemaName = "testSchema";
    final String connectorName = "testConnector";
    final String topic = "testTopic";
    final String msg = "testmessage";
    // Asks for one partition with replication factor three. A cluster with fewer than three
    // brokers makes creation fail, and the "topic already exists" result also lacks "sucessfully",
    // so both cases report TOPIC-CREATE as FAIL.
    final String createTopicStatus = ClusterVerificationHelper.createTopic(topic, 1, 3, props);
    HttpHeaders headers = createHeaders(props.getProperty("username"),
        props.getProperty("password"));
    HttpEntity<Object> requestBody = new HttpEntity<>(createTestSchema().toString(), headers);
    // Registers the schema under the subject testSchema; SCHEMA counts as a success whenever a
    // body is parsed into SchemaMapper.
    final String url = schemaRegUrl + "/subjects/" + schemaName + "/versions/";
    RestTemplate restTemplate = getRestTemplate();
    URI uri = new URI(url);
    SchemaMapper createdSchema = restTemplate.postForObject(uri, requestBody, SchemaMapper.class);
    // The connector requests carry only a content type, without the Basic auth header used for the
    // schema registry.
    HttpHeaders headers1 = new HttpHeaders();
    headers1.setContentType(MediaType.APPLICATION_JSON);
    HttpEntity<Object> requestBody1 = new HttpEntity<>(createdTestConnectore(), headers1);
    RestTemplate restTemplate1 = getRestTemplate();
    // A PUT to /connectors/{name}/config creates the connector, or updates it if it already
    // exists; a non-null body counts as a success.
    ResponseEntity<Object> response = restTemplate1
        .exchange(connectoreUrl + "/connectors/" + connectorName + "/config", HttpMethod.PUT,
            requestBody1,
            Object.class);
    Object createdConnector = response.getBody();
    HttpHeaders headers2 = new HttpHeaders();
    headers2.setContentType(MediaType.APPLICATION_JSON);
    HttpEntity<Object> requestBody2 = new HttpEntity<>(headers2);
    RestTemplate restTemplate2 = getRestTemplate();
    // Deletes the same connector straight away, so the connector only exists to prove that the
    // create and delete calls both work.
    ResponseEntity<Object> response2 = restTemplate2
        .exchange(connectoreUrl + "/connectors/" + connectorName, HttpMethod.DELETE, requestBody2,
            Object.class);
    Object statusCode = response2.getStatusCode();
    // Both calls return at once: produce starts a thread and consume starts the container, so the
    // status checks below run while delivery is still in progress.
    produce(msg, topic, props);
    consume(topic, props);
//        create Topic
    if (createTopicStatus.contains("sucessfully")) {
      resultMap.put("TOPIC-CREATE", "SUCESS");
    } else {
      resultMap.put("TOPIC-CREATE", "FAIL");
    }
//    create schema
    if (createdSchema != null) {
      resultMap.put("SCHEMA", "SUCESS");
    } else {
      resultMap.put("SCHEMA", "FAIL");
    }
    if (createdConnector != null) {
      resultMap.put("CONNECTORE-CREATE", "SUCESS");
    } else {
      resultMap.put("CONNECTORE-CREATE", "FAIL");
    }
//    delete Connectore
    if (statusCode.toString().equals("204")) {
      resultMap.put("CONNECTORE-DELETE", "SUCESS");
    } else {
      resultMap.put("CONNECTORE-DELETE", "FAIL");
    }

    // Fixed ten second wait for the producer thread and listener container to deliver the test
    // record; the latch in consume is never awaited.
    TimeUnit.SECONDS.sleep(10);
    if (isMessageReceived) {
      resultMap.put("PRODUCER", "SUCESS");
      resultMap.put("CONSUMER", "SUCESS");
    } else {
      resultMap.put("PRODUCER", "FAIL");
      resultMap.put("CONSUMER", "FAIL");
    }
    // The container must be stopped before the topic is deleted, and this line throws if
    // consume did not set it.
    container.stop();
    final String deleteTopicStatus = ClusterVerificationHelper.deleteTopic(topic, props);
    if (deleteTopicStatus.contains("deleted")) {
      resultMap.put("TOPIC-DELETE", "SUCESS");
    } else {
      resultMap.put("TOPIC-DELETE", "FAIL");
    }
    // The loop ends with flag false at the first value containing "FAIL", so CLUSTER-STATUS is
    // "SUCESS" only when all seven step entries succeeded.
    boolean flag = true;
    Iterator<Map.Entry<String, String>> itr = resultMap.entrySet().iterator();
    while (itr.hasNext()) {
      Map.Entry<String, String> entry = itr.next();
      if (entry.getValue().contains("FAIL")) {
        flag = false;
        break;
      } else {
        flag = true;
      }
    }
    if (flag) {
      resultMap.put("CLUSTER-STATUS", "SUCESS");
    } else {
      resultMap.put("CLUSTER-STATUS", "FAIL");
    }
    // Overwrites cluster-status.txt in the working directory with lines such as "SCHEMA:SUCESS".
    // They come out in HashMap order, not in step order.
    FileWriter fstream = new FileWriter(new File("cluster-status.txt"));
    for (Map.Entry<String, String> entry : resultMap.entrySet()) {
      fstream.write(entry.getKey()+":"+entry.getValue() + "\n");
    }
    fstream.close();
    responseStatus.setData(resultMap);

    // The response is 200 OK even when some steps failed; the outcome is only in the map.
    return ResponseEntity.ok(responseStatus);
  }

  /**
   * Builds a TopicConfig named "test" with two partitions, replication factor one and five
   * topic-level settings passed as strings.
   */
  public TopicConfig createTest() {
    TopicConfig test = new TopicConfig();
    Properties config = new Properties();
    config.put("cleanup.policy", "delete");
    config.put("delete.retention.ms", "86400000");
    config.put("min.insync.replicas", "1");
    config.put("max.message.bytes", "1000012");
    config.put("retention.bytes", "-1");
    test.setName("test");
    test.setNumPartitions(2);
    test.setReplicationFactor(1);
    test.setConfigs(config);
    return test;
  }

  /**
   * The Avro schema is sent as a string value under the key "schema", giving a body of the form
   * {"schema":"{...}"}.
   */
  public JSONObject createTestSchema() {
    SchemaDetail schema = new SchemaDetail();
    schema.setSchemaDetail("{\"type\":\"record\",\"name\":\"evolution\",\"doc\":\"This "
        + "is a sample Avro schema to get you started. Please edit\","
        + "\"namespace\":\"com.landoop\",\"fields\":[{\"name\":\"name\","
        + "\"type\":\"string\"},{\"name\":\"number1\",\"type\":\"int\"},"
        + "{\"name\":\"number2\","
        + "\"type\":\"float\"}]}");
    JSONObject object = new JSONObject();
    object.put("schema", schema.getSchemaDetail());
    return object;
  }

  /**
   * Defines a file sink connector on topic "test1". The Gson round trip turns the JSONObject into
   * a plain Map, which RestTemplate's JSON converter can serialize.
   */
  public Object createdTestConnectore() {
    JSONObject object = new JSONObject();
    object.put("name", "testConnector");
    object.put("connector.class", "org.apache.kafka.connect.file.FileStreamSinkConnector");
    object.put("topics", "test1");
    Gson gson = new Gson();
    return gson.fromJson(object.toString(), Object.class);
  }

  public void consume(String topic, Properties props) throws IOException {
    ContainerProperties containerProps = new ContainerProperties(topic);
    final CountDownLatch latch = new CountDownLatch(4);
    containerProps.setMessageListener(new MessageListener<Integer, String>() {
      @Override
      public void onMessage(ConsumerRecord<Integer, String> message) {
        // A record with a null value would throw here. Only the value is compared, and any record
        // equal to "testmessage" sets the flag.
        if (message.value().equals("testmessage")) {
          isMessageReceived = true;
        }
        latch.countDown();
      }
    });
    // Stored in the field so that getKafkaPerfTestDetail can stop it later.
    container = createContainer(containerProps, props);
    container.start();
  }

  private KafkaMessageListenerContainer<Integer, String> createContainer(
      ContainerProperties containerProps, Properties property) {
    // Properties is a Map of Object to Object, and the raw cast lets it be used as String keys.
    // The consumer factory therefore receives every loaded entry, including the producer and
    // credential keys.
    final Map<String, Object> props = (Map) property;
    DefaultKafkaConsumerFactory<Integer, String> cf = new DefaultKafkaConsumerFactory<>(props);
    return new KafkaMessageListenerContainer<>(cf, containerProps);
  }


  public void produce(String msg, String topic, Properties props) {
    // The thread is never joined; the caller learns the outcome only through the listener flag.
    Thread thread = new Thread() {
      public void run() {
        try {
          // Closing the producer flushes the asynchronous send and releases its threads and
          // sockets.
          Producer<String, String> producer = new KafkaProducer<>(props);
          producer.send(new ProducerRecord<String, String>(topic, msg));
          producer.close();

          Thread.sleep(10);
        } catch (InterruptedException ex) {
          System.out.println(ex);
        }
      }
    };
    thread.start();
  }

  public static Properties loadConfig(final String configFile) throws IOException {
    // Checked first so that a missing file gives the message "<path> not found."; Properties.load
    // then reads the stream as ISO-8859-1.
    if (!Files.exists(Paths.get(configFile))) {
      throw new IOException(configFile + " not found.");
    }
    final Properties cfg = new Properties();
    try (InputStream inputStream = new FileInputStream(configFile)) {
      cfg.load(inputStream);
    }
    return cfg;
  }

  public static void main(String[] args) throws Exception {
    // Exactly one argument, the config file path, is accepted; any other count exits with status
    // 1.
    if (args.length != 1) {
      System.out.println("Please provide command line arguments: configFilePath");
      System.exit(1);
    }
    final Properties props = loadConfig(args[0]);

    final String serializer = StringSerializer.class.getName();
    final String deserializer = StringDeserializer.class.getName();

    props.put(ConsumerConfig.GROUP_ID_CONFIG, "consumer");
    // With "earliest", a new group reads from the start of the topic, so the test record is seen
    // even if it was written before the container got its partitions.
    props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, deserializer);
    props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, deserializer);
    props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, serializer);
    props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, serializer);

    // Either value is null when the key is absent, and the URLs built from it then start with
    // "null".
    String schemaRegUrl = props.getProperty("schema.registry.url");
    String connectoreUrl = props.getProperty("connector.url");

    final ClusterVerification test = new ClusterVerification();
    test.getKafkaPerfTestDetail(schemaRegUrl, connectoreUrl, props);
  }
}
