/*
 * Mutable bean describing a topic to create: its name, partition count, replication factor and
 * extra topic-level settings as Properties.
 */
package com.quatalix.edp.cluster.verification.entity;

import java.util.Properties;

public class TopicConfig {

  private String name;
  private int numPartitions;
  private int replicationFactor;
  private Properties configs;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getNumPartitions() {
    return numPartitions;
  }

  public void setNumPartitions(int numPartitions) {
    this.numPartitions = numPartitions;
  }

  public int getReplicationFactor() {
    return replicationFactor;
  }

  public void setReplicationFactor(int replicationFactor) {
    this.replicationFactor = replicationFactor;
  }

  public Properties getConfigs() {
    return configs;
  }

  /**
   * Stores the caller's Properties object itself, so later changes to that object show through
   * getConfigs.
   */
  public void setConfigs(Properties configs) {
    this.configs = configs;
  }
}
