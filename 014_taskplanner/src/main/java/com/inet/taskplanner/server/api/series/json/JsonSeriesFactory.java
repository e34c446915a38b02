/*
 * Registers the JSON series type: it describes a single file field, checks a configured source by
 * actually reading it, builds JsonSeries from the stored file property and summarizes that
 * property. Validation and creation both go through the JsonSeries constructor, so the permission
 * rule for local files applies in both places.
 */
package com.inet.taskplanner.server.api.series.json;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.FileField;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Defines an {@link SeriesFactory} creating {@link JsonSeries}.
 */
@PublicApi
public class JsonSeriesFactory extends SeriesFactory<JsonSeries> {

    /**
     * The key for the file property for a {@link JsonSeries}
     */
    public static final String PROPERTY_FILE = "file";

    /**
     * New instance.
     */
    public JsonSeriesFactory() {
        super("series.json");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SeriesInfo getInformation(GUID taskID) {
        URL url = getClass().getResource("json.png");
        // The form has one field; its filter list offers JSON and text files first and "*.*" last
        // to allow any file name.
        ArrayList arrayList = new ArrayList<>();
        FileField fileField = new FileField(PROPERTY_FILE, TaskPlannerServerPlugin.MSG.getMsg("series.json.file"));
        fileField.setProtocols(FileField.getAllAvailableProtocols());
        ArrayList<String> filter = new ArrayList<String>();
        filter.add("*.json");
        filter.add("*.txt");
        filter.add("*.*");
        fileField.setFilter(filter);
        arrayList.add(fileField);
        return new SeriesInfo(getExtensionName(),
                TaskPlannerServerPlugin.MSG.getMsg("series.json.displayname"), TaskPlannerServerPlugin.MSG.getMsg("series.json.description"), url,
                "taskplanner.series.json", arrayList);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(SeriesDefinition definition, final GUID taskID) throws ValidationException {
        // if the file property contains a placeholder it is validated later
        if (hasTriggerPlaceholder(definition, PROPERTY_FILE)) {
            return;
        }
        final String file = definition.getProperty(PROPERTY_FILE);
        // An unset or empty file is rejected before any access is tried.
        if (file == null || file.isEmpty()) {
            throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("series.json.nofile"));
        }
        try {
            // Building and iterating the series reads and parses the whole source, so validation
            // fails on a denied local file, an unreachable URL or malformed JSON; the parsed rows
            // are discarded.
            new JsonSeries(file).iterator();
        } catch (Throwable e) {
            ValidationException ve = new ValidationException(StringFunctions.getUserFriendlyErrorMessage(e));
            // Keeping the cause preserves the underlying error while the message stays
            // user-friendly.
            ve.initCause(e);
            throw ve;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JsonSeries createInstanceFrom(SeriesDefinition definition, GUID taskID) {
        // The property is passed unchanged, and the constructor runs the permission check again,
        // so a denied local file also fails here.
        return new JsonSeries(definition.getProperty(PROPERTY_FILE));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary(SeriesDefinition definition) {
        if (hasTriggerPlaceholders(definition)) {
            return getTriggerPlaceholderSummary(definition);
        }
        ArrayList<SummaryEntry> summaryEntries = new ArrayList<SummaryEntry>();
        String folder = definition.getProperty(PROPERTY_FILE);
        if (folder != null && !folder.isEmpty()) {
            // The entry has no label, only the path; an unset or empty path yields an empty
            // summary.
            summaryEntries.add(new SummaryEntry(null, folder));
        }
        return new SummaryInfo(summaryEntries);
    }

    /**
     * This factory is available.
     *
     * @return always true
     */
    @Override
    public boolean isAvailable() {
        // Returns true with no condition, so this series type is always offered.
        return true;
    }
}
