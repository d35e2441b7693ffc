/*
 * Gson maps a podcast entry's "name" and "cover" keys here; the class has getters only, and a
 * missing key leaves null.
 */
package ru.fenledor.record.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PoscastsResponse {

  @SerializedName("name")
  @Expose
  private String name;
  @SerializedName("cover")
  @Expose
  private String cover;

  /**
   * @return The name
   */
  public String getName() {
    return name;
  }

  /**
   * @return The cover
   */
  public String getCover() {
    return cover;
  }

}
