/*
 * Registers the folder series type: it describes the input form with a folder chooser and a
 * filename filter, checks a configured folder, builds FolderSeries from the stored folder and
 * filter properties, and summarizes them. validate and FolderSeries.iterator look up the folder
 * the same way: the file system services are sorted with the shared comparator and each one that
 * claims the path is asked for the directory, so both reject a path that is missing or is not a
 * directory.
 */
package com.inet.taskplanner.server.api.series.folder;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.filechooser.FSFile;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.FolderField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Defines an {@link SeriesFactory} creating {@link FolderSeries}.
 */
@PublicApi
public class FolderSeriesFactory extends SeriesFactory<FolderSeries> {

    /**
     * The key for the folder property for a {@link FolderSeries}
     */
    public static final String FOLDER = "folder";

    /**
     * The key for file filter property for a {@link FolderSeries} ('*' = wildcard for any characters, the match is
     * case insensitive, "*.*" or an empty filter selects all files)
     */
    public static final String FILTER = "filter";

    /**
     * New instance.
     */
    public FolderSeriesFactory() {
        super("series.folder");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SeriesInfo getInformation(GUID taskID) {
        URL url = getClass().getResource("folder.png");
        ArrayList arrayList = new ArrayList<>();
        FolderField folderField = new FolderField(FOLDER, TaskPlannerServerPlugin.MSG.getMsg("series.folder.path"));
        folderField.setProtocols(FolderField.getAllAvailableProtocols());
        arrayList.add(folderField);

        TextField filterField = new TextField(FILTER, TaskPlannerServerPlugin.MSG.getMsg("series.folder.filter"));
        // The placeholder shows the default, since an empty filter selects all files just like
        // "*.*", both in FolderSeries and in getSummary.
        filterField.setPlaceholder("*.*");
        arrayList.add(filterField);
        return new SeriesInfo(getExtensionName(), TaskPlannerServerPlugin.MSG.getMsg("series.folder.displayname"),
                TaskPlannerServerPlugin.MSG.getMsg("series.folder.description"), url, "taskplanner.series.folder", arrayList);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(SeriesDefinition definition, final GUID taskID) throws ValidationException {
        // if the folder property contains a placeholder it is validated later
        if (hasTriggerPlaceholder(definition, FOLDER)) {
            return;
        }
        final String folder = definition.getProperty(FOLDER);
        // Null and empty are rejected alike; nothing else about the string is checked before the
        // services are asked.
        if (folder == null || folder.isEmpty()) {
            throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("series.folder.nofolder"));
        }
        try {
            List<FileSystemService> list = ServerPluginManager.getInstance().get(FileSystemService.class);
            // Sorting gives the services a fixed order, the same one FolderSeries.iterator uses;
            // every responsible service is checked, and if none claims the path the loop ends
            // without error.
            Collections.sort(list, FileSystemService.FILESYSTEMSERVICE_COMPARATOR);
            for (FileSystemService fsService : list) {
                if (fsService.isResponsible(folder)) {
                    final FSFile file = fsService.getFile(folder);
                    // A null result and a plain file both mean there is no directory to scan, so
                    // both get the same not-existing message.
                    if (file == null || !file.isDir()) {
                        throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("series.folder.notexisting"));
                    }
                }
            }
        } catch (ValidationException e) {
            // Rethrown unchanged so the specific message above is not replaced by the generic
            // wrapping below.
            throw e;
        } catch (Throwable e) {
            // Any other failure, such as an error raised by a file system service, becomes a
            // ValidationException with a readable message; the original throwable is not attached
            // as its cause.
            throw new ValidationException(StringFunctions.getUserFriendlyErrorMessage(e));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected FolderSeries createInstanceFrom(SeriesDefinition definition, GUID taskID) {
        // Both values are passed raw; FolderSeries turns the filter into a lower-case regular
        // expression, and a null filter means no filtering.
        return new FolderSeries(definition.getProperty(FOLDER), definition.getProperty(FILTER));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary(SeriesDefinition definition) {
        // properties with trigger placeholders get the placeholder summary only
        if (hasTriggerPlaceholders(definition)) {
            return getTriggerPlaceholderSummary(definition);
        }
        ArrayList<SummaryEntry> summaryEntries = new ArrayList<SummaryEntry>();
        String folder = definition.getProperty(FOLDER);
        if (folder != null && !folder.isEmpty()) {
            summaryEntries.add(new SummaryEntry(TaskPlannerServerPlugin.MSG.getMsg("series.folder.path"), folder));
        }
        String filter = definition.getProperty(FILTER);
        if (filter == null || filter.isEmpty()) {
            // Shows the effective default, because FolderSeries treats an empty filter like "*.*"
            // and selects every file.
            filter = "*.*";
        }
        summaryEntries.add(new SummaryEntry(TaskPlannerServerPlugin.MSG.getMsg("series.folder.filter"), filter));
        return new SummaryInfo(summaryEntries);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns always "filepath", the name of the key for the properties filepath
     */
    @Override
    public Set<String> getKeys(SeriesDefinition definition) {
        // A new set on each call, holding only the one key that every FolderSeries result map
        // carries.
        Set<String> list = new HashSet<String>();
        list.add(FolderSeries.PROPERTY_KEY);
        return list;
    }
}
