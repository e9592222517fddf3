/*
 * Static helpers for Kafka topic administration and client configuration. createTopic and
 * deleteTopic each open a short-lived AdminClient from the caller's Properties, close it through
 * try-with-resources, and report the outcome as a string that callers match by substring. The
 * config builders return maps for a given bootstrap address, using string serializers or
 * deserializers.
 */
package com.quatalix.edp.cluster.verification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;

public class ClusterVerificationHelper {

  /**
   * Each call builds a new producer factory and template.
   */
  public static KafkaTemplate<String, String> kafkaTemplate(String brokerUrl) {
    return new KafkaTemplate<>(producerFactory(brokerUrl));
  }

  public static ProducerFactory<String, String> producerFactory(String brokerUrl) {
    return new DefaultKafkaProducerFactory<>(producerConfigs(brokerUrl));
  }

  public static Map<String, Object> producerConfigs(String brokerUrl) {
    Map<String, Object> props = new HashMap<>();
    props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, brokerUrl);
    props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
    props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
    return props;
  }

  public static Map<String, Object> consumerConfigs(String brokerUrl) {
    Map<String, Object> props = new HashMap<>();
    props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, brokerUrl);
    props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
    props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
    // Fixed group "foo" with earliest offsets, so a new group reads each partition from the start.
    props.put(ConsumerConfig.GROUP_ID_CONFIG, "foo");
    props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    return props;
  }

  public static String deleteTopic(final String topic, final Properties cloudConfig) {
    // Any exception, including one from AdminClient.create, yields "FAIL". The deleteTopics result
    // is not awaited, so the success text means that the request was issued.
    try (final AdminClient adminClient = AdminClient.create(cloudConfig)) {
      final List<String> topics = new ArrayList<>();
      topics.add(topic);
      adminClient.deleteTopics(topics);
      return "topic deleted sucessfully";
    } catch (Exception e) {
      return "FAIL";
    }
  }

  public static String createTopic(final String topic, final int partitions, final int replication,
      final Properties cloudConfig) {
    // The replication count is cast to short, so three stays three.
    final NewTopic newTopic = new NewTopic(topic, partitions, (short) replication);
    try (final AdminClient adminClient = AdminClient.create(cloudConfig)) {
      // all().get() blocks until the broker answers. A TopicExistsException arrives wrapped in an
      // ExecutionException and is reported as "topic already exists". Runtime exceptions such as
      // configuration errors are not caught and propagate to the caller.
      adminClient.createTopics(Collections.singletonList(newTopic)).all().get();
      return "topic created sucessfully";
    } catch (InterruptedException | ExecutionException e) {
      if (e.getCause() instanceof TopicExistsException) {
        return "topic already exists";
      } else {
        return "FAIL";
      }
    }
  }
}
