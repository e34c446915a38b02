package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

import java.util.List;

/**
 * A field where a filename or a list of files or folders can be entered.
 */
@PublicApi
@JsonData
public class FileOrFolderField extends FolderField {

  private List<String> filter;

  /**
   * {@link FileOrFolderField} {@link #setFilter(List)}
   *
   * @param key see {@link Field}
   * @param label see {@link Field}
   */
  public FileOrFolderField(String key, String label) {
    super(key, label);
    // Overrides the inherited FOLDER type; protocols default to file and filter is null until
    // setFilter is called.
    setType( FieldType.FILE_OR_FOLDER );
  }

  /**
   * sets the filters for this field
   * @param filter a list of allowed file extensions
   */
  public void setFilter(List<String> filter) {
    this.filter = filter;
  }

}
