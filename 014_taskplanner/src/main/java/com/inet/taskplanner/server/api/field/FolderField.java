package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * a field to enter a folder path
 */
@PublicApi
@JsonData
public class FolderField extends Field {

  /**
   * a file protocol
   */
  public static final String PROTOCOL_FILE = "file";
  private List<String> protocols;

  /**
   * A field to enter a folder, or a URL
   *
   * @param key see {@link Field}
   * @param label see {@link Field}
   */
  public FolderField(String key, String label) {
    super(FieldType.FOLDER, key, label);
    // By default only the file protocol is allowed; subclasses keep this unless setProtocols is
    // called.
    setProtocols(Arrays.asList(PROTOCOL_FILE));
  }

  /**
   * a list of allowed URL protocols
   * @param protocols a list with allowed URL Protokols, eg: "http", "smb", "ftp"
   */
  public void setProtocols(List<String> protocols) {
    this.protocols = protocols;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String patchSeriesPlaceholderInValue(String value, Map<String, String> seriesProperties) {
    return replaceSeriesPlaceholders(value, seriesProperties);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String patchResultPlaceholderInValue( String value, List<JobResultContainer> results ) {
    // Folder paths resolve both series and result placeholders, and file fields inherit this.
    if( value == null ){
      return value;
    }
    return new PlaceholderResolver( value ).addMetaData( results ).resolve();
  }

  /**
   * @return return all available URL-protocols installed in the system.
   */
  public static List<String> getAllAvailableProtocols() {
    List<String> extensions = new ArrayList<String>();
    // One entry per installed FileSystemService, named by its extension name.
    List<FileSystemService> services = ServerPluginManager.getInstance().get(FileSystemService.class);
    for (FileSystemService fs : services) {
      extensions.add(fs.getExtensionName());
    }
    // sort the protocols alphabetically, with the file protocol last
    Collections.sort(extensions, new Comparator<String>() {
      private int compareProtocols(String s1, String s2) {
        // "file" in any case sorts after everything else: ["smb", "FILE", "ftp"] becomes ["ftp",
        // "smb", "FILE"].
        if (PROTOCOL_FILE.equalsIgnoreCase(s1)) {
          return 1;
        }
        if (PROTOCOL_FILE.equalsIgnoreCase(s2)) {
          return -1;
        }
        // Other protocols compare ignoring case.
        return String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
      }

      @Override
      public int compare(String o1, String o2) {
        return compareProtocols(o1, o2);
      }
    });
    // A fresh list on each call, so callers may modify it.
    return extensions;
  }

}
