package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

import java.util.List;

/**
 * A field where a filename can be entered.
 */
@PublicApi
@JsonData
public class FileField extends FolderField {

  private List<String> filter;

  /**
   * see {@link Field} {@link #setFilter(List)}
   *
   * @param key see {@link Field}
   * @param label see {@link Field}
   */
  public FileField(String key, String label) {
    super(key, label);
    // Replaces the FOLDER type set by FolderField; the default file protocol list is kept and
    // filter stays null until setFilter.
    setType( FieldType.FILE );
  }

  /**
   * sets the filters for this field
   * @param filter a list of allowed file extensions
   */
  public void setFilter(List<String> filter) {
    this.filter = filter;
  }
}
