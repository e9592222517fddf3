/*
 * Generic mutable holder for one value of type T, kept in data.
 */
package com.quatalix.edp.cluster.verification.utils;

public class ResponseWrapper<T> {

  private T data;

  public T getData() {
    return data;
  }

  public void setData(T data) {
    this.data = data;
  }
}
