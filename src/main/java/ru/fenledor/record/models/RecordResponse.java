package ru.fenledor.record.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson wrapper of every API answer; the payload is under "result".
 */
public class RecordResponse<T> {

  @SerializedName("result")
  @Expose
  private T result;

  /**
   * @return The result
   */
  public T getResult() {
    return result;
  }
}
