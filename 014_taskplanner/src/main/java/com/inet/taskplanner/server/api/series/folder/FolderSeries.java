package com.inet.taskplanner.server.api.series.folder;

import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.filechooser.FSFile;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.series.Series;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This series returns all files of the given folder. The file paths are
 * stored in {@value #PROPERTY_KEY}.
 */
public class FolderSeries implements Series {

    /**
     * The key of the property that holds the path of a found file.
     */
    static final String PROPERTY_KEY = "filepath";

    private String basePath;

    private String filter;

    /**
     * @param basePath The directory to scan for files.
     * @param filter A filter to select the files in the directory
     */
    public FolderSeries(String basePath, String filter) {
        this.basePath = basePath;

        // A null, empty or "*.*" filter is kept as it is and means all files; iterator() skips
        // matching for these values.
        if (filter != null && filter.length() > 0 && !"*.*".equals(filter)) {
            // The file label is lower-cased as well before matching, which makes the match case
            // insensitive.
            filter = filter.toLowerCase();
            // A star matches any text and a question mark one character; every other character
            // matches literally. For example, "Report*.PDF" becomes "report.*\.pdf".
            StringBuilder regex = new StringBuilder();
            for (char c : filter.toCharArray()) {
                if (c == '*') {
                    regex.append(".*");
                } else if (c == '?') {
                    regex.append('.');
                } else if (Character.isLetterOrDigit(c)) {
                    regex.append(c);
                } else {
                    regex.append('\\').append(c);
                }
            }
            filter = regex.toString();
        }
        this.filter = filter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<Map<String, String>> iterator() {
        ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();
        // Every responsible service adds its files, in comparator order.
        final List<FileSystemService> fsServiceList = ServerPluginManager.getInstance().get(FileSystemService.class);
        Collections.sort(fsServiceList, FileSystemService.FILESYSTEMSERVICE_COMPARATOR);
        for (FileSystemService fsService : fsServiceList) {
            if (fsService.isResponsible(basePath)) {
                final FSFile dir = fsService.getFile(basePath);
                if (dir == null || !dir.isDir()) {
                    // A folder missing at run time raises IllegalArgumentException, while validate
                    // reports the same message as a ValidationException.
                    throw new IllegalArgumentException(TaskPlannerServerPlugin.MSG.getMsg("series.folder.notexisting"));
                }
                List<FSFile> files = fsService.getFileSystemFiles(basePath, false);
                if (files != null) {
                    for (Iterator<FSFile> it = files.iterator(); it.hasNext();) {
                        FSFile file = it.next();
                        // Directories never become results.
                        if (file.isDir()) {
                            it.remove();
                            continue;
                        }
                        if (filter != null && filter.length() > 0 && !"*.*".equals(filter)
                                && !file.getLabel().toLowerCase().matches(filter)) {
                            it.remove();
                            continue;
                        }
                        Map<String, String> properties = new HashMap<String, String>();
                        properties.put(PROPERTY_KEY, file.getPath());
                        items.add(properties);
                    }
                }
            }
        }
        return items.iterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanUp(boolean previewOnly) throws Exception {
        // nothing to do
    }
}
