/*
 * Mutable holder for one schema string, with a plain getter and setter.
 */
package com.quatalix.edp.cluster.verification.entity;

public class SchemaDetail {

  private String schemaDetail;

  public String getSchemaDetail() {
    return schemaDetail;
  }

  public void setSchemaDetail(String schemaDetail) {
    this.schemaDetail = schemaDetail;
  }
}
