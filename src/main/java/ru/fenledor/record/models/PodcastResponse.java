/*
 * Gson maps a podcast's "id", "cover", "name" and "items" keys into these fields. There are
 * getters only, so values come from deserialization, and any key absent from the JSON leaves its
 * field at the Java default, such as null.
 */
package ru.fenledor.record.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PodcastResponse {

  @SerializedName("id")
  @Expose
  private int id;
  @SerializedName("cover")
  @Expose
  private String cover;
  @SerializedName("name")
  @Expose
  private String name;
  @SerializedName("items")
  @Expose
  private List<AudioResponse> items;

  /**
   * @return The id
   */
  public int getId() {
    return id;
  }

  /**
   * @return The cover
   */
  public String getCover() {
    return cover;
  }

  /**
   * @return The name
   */
  public String getName() {
    return name;
  }

  /**
   * @return The items
   */
  public List<AudioResponse> getItems() {
    return items;
  }

}
