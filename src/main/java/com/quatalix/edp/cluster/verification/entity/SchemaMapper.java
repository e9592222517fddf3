package com.quatalix.edp.cluster.verification.entity;

/**
 * The schema registry's answer to registering a subject version: {"id": N}.
 */
public class SchemaMapper {

  private int id;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }
}
