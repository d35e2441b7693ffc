/*
 * Gson maps a station's "history" and "top" arrays into lists of audio responses. Both start as
 * null and stay null when the JSON omits the key, so callers must check before iterating. The
 * setters replace a whole list.
 */
package ru.fenledor.record.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StationResponse {

  @SerializedName("history")
  @Expose
  private List<AudioResponse> history = null;
  @SerializedName("top")
  @Expose
  private List<AudioResponse> top = null;

  /**
   * @return The history
   */
  public List<AudioResponse> getHistory() {
    return history;
  }

  /**
   * @param history The history
   */
  public void setHistory(List<AudioResponse> history) {
    this.history = history;
  }

  /**
   * @return The top
   */
  public List<AudioResponse> getTop() {
    return top;
  }

  /**
   * @param top The top
   */
  public void setTop(List<AudioResponse> top) {
    this.top = top;
  }


}
