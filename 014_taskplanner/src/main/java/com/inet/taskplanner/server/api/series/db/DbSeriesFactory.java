/*
 * Describes the database series for the form, checks definitions and builds DbSeries instances.
 * getInformation offers a data source choice only when a provider returns names, and it hides URL,
 * user and password unless the empty custom entry is selected. createFrom checks that every
 * placeholder in the SQL, URL and user name has a trigger value. It resolves the URL and user name
 * as text in a copy of the definition and rejects flagged SQL. The trigger values are then handed
 * to the series, where SQL placeholders become bound parameters. validate runs a test query only
 * for definitions that need no trigger values.
 */
package com.inet.taskplanner.server.api.series.db;

import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.lib.util.SqlFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.PasswordField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.field.VisibleCondition;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The factory of the {@link DbSeries} instances.
 */
@PublicApi
public class DbSeriesFactory extends SeriesFactory<DbSeries> {

    /**
     * The extension id of the factory.
     */
    public static final String EXTENSION  = "series.db";

    /**
     * The name of the part in the definition.
     */
    public static final String DATASOURCE = "datasource";

    /**
     * The name of the part in the definition.
     */
    public static final String JDBC_URL   = "url";

    /**
     * The name of the part in the definition.
     */
    public static final String USERNAME   = "username";

    /**
     * The name of the part in the definition.
     */
    public static final String PASSWORD   = "password";

    /**
     * The name of the part in the definition.
     */
    public static final String SQL        = "sql";

    /**
     * Create a new instance.
     */
    public DbSeriesFactory() {
        super(EXTENSION);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SeriesInfo getInformation(GUID taskID) {
        // The icon is looked up next to this class in its package.
        URL iconURL = getClass().getResource("db.png");
        ArrayList<Field> fields = new ArrayList<>();

        // offer the configured data sources only if a provider is available
        DataSourceProvider dataSourceProvider = DbSeries.dataSourceProvider;
        List<FieldCondition> urlNameCondition = null;
        if (dataSourceProvider != null) {
            List<String> dataSourceNames = dataSourceProvider.getDataSourceNames();
            if (dataSourceNames.size() > 0) {
                // Sorts the list returned by the provider in place.
                Collections.sort(dataSourceNames);
                List<LocalizedKey> options = new ArrayList<>();
                for (String dataSourceName : dataSourceNames) {
                    options.add(new LocalizedKey(dataSourceName, dataSourceName));
                }
                // The last option has an empty key and stands for a custom JDBC connection.
                // DbSeries falls back to the URL when the data source name is empty. For example,
                // names "b" and "a" give the options a, b, custom.
                options.add(new LocalizedKey("", TaskPlannerServerPlugin.MSG.getMsg("series.db.custom_jdbc")));
                SelectField dataSource = new SelectField(DATASOURCE, TaskPlannerServerPlugin.MSG.getMsg("series.db.datasource"), options);
                // The first sorted name is preselected, so URL, user and password start out
                // hidden.
                dataSource.setValue(options.get(0).getKey());
                fields.add(dataSource);
                // The condition makes a field visible only while the data source value is the
                // empty custom key.
                urlNameCondition = Arrays.asList(new FieldCondition[] { new VisibleCondition(dataSource, FieldCondition.OP.equals, "") });
            }
        }
        fields.add(new TextField(JDBC_URL, TaskPlannerServerPlugin.MSG.getMsg("series.db.jdbcurl")));
        fields.add(new TextField(USERNAME, TaskPlannerServerPlugin.MSG.getMsg("series.db.username")));
        fields.add(new PasswordField(PASSWORD, TaskPlannerServerPlugin.MSG.getMsg("series.db.password")));
        fields.add(new TextAreaField(SQL, TaskPlannerServerPlugin.MSG.getMsg("series.db.sql")));
        if (urlNameCondition != null) {
            // URL, user and password are only visible for a custom JDBC connection
            for (int i = 1; i < 4; i++) {
                fields.get(i).setConditions(urlNameCondition);
            }
        }

        return new SeriesInfo(getExtensionName(), TaskPlannerServerPlugin.MSG.getMsg("series.db.displayname"), TaskPlannerServerPlugin.MSG.getMsg("series.db.description"), iconURL, "taskplanner.series.database", fields);
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public DbSeries createFrom(@Nonnull SeriesDefinition definition, @Nullable Map<String, String> properties, @Nullable GUID taskID)
            throws ValidationException {
        checkDefinitionArgument(definition);

        // A null map becomes an empty one. Copying keeps the caller's map unchanged.
        Map<String, String> triggerValues = properties == null ? new HashMap<>() : new HashMap<>(properties);
        DbSeries ser;
        // The names come both from literals consisting only of '{name}' and from bare {name}
        // tokens. A missing value fails here with a message naming the placeholder, before any
        // connection is opened.
        Set<String> allowedPlaceholderNames = SqlPlaceholderParser.collectPlaceholderNames(definition.getProperty(SQL))
                                                                  .keySet();
        for (String key : allowedPlaceholderNames) {
            if (!triggerValues.containsKey(key)) {
                throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("series.triggerValueMissing", key));
            }
        }

        // like {mytable} in URL or username
        definition = definition.copyDefinition();
        String[] properiesValues = { JDBC_URL, USERNAME };
        for (String val : properiesValues) {
            String value = definition.getProperty(val);
            if (value != null) {
                // every {xyz} in the value needs a trigger value
                Matcher matcher = Pattern.compile("\\{([^{}]+)\\}").matcher(value);
                while (matcher.find()) {
                    if (!triggerValues.containsKey(matcher.group(1))) {
                        throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("series.triggerValueMissing",
                                                                                         matcher.group(1)));
                    }
                }
                // Unlike the SQL, the URL and user name get the trigger values inserted as plain
                // text. The password is not resolved.
                value = new PlaceholderResolver(value).withPlaceHolderCharacters("{", "}")
                                                      .addMetaData(triggerValues)
                                                      .resolve();
                definition.setProperty(val, value);
            }
        }
        // validate sql for dangerous content
        String sql = definition.getProperty(SQL);
        // The check runs on the SQL text with its placeholders still in place.
        if (sql != null && SqlFunctions.isRedFlagSQL(sql)) {
            throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("series.db.sqlNotPermitted"));
        }
        // The inherited two-argument createFrom builds the series from the resolved copy. The
        // trigger values set afterwards are used because the query only reads them when an
        // iterator is created.
        ser = createFrom(definition, taskID);
        ser.setTriggerProperties(triggerValues);

        return ser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(@Nonnull SeriesDefinition definition, @Nullable GUID taskID)
            throws ValidationException {
        // Flagged SQL is rejected before any connection is tried.
        String sql = definition.getProperty(SQL);
        if (sql != null && SqlFunctions.isRedFlagSQL(sql)) {
            throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("series.db.sqlNotPermitted"));
        }

        // The trigger values are not known yet, so no test query can run.
        if (hasTriggerPlaceholders(definition)) {
            // values are filled later in createFrom()
            return;
        }

        try {
            // Creating the iterator opens the connection and executes the query, and hasNext
            // fetches the first row. The finally block closes everything even when hasNext throws.
            DbSeries dbSeries = createInstanceFrom(definition, taskID);
            // Every placeholder name maps to null, so each one found is bound as SQL NULL. This
            // lets the statement be prepared and executed.
            dbSeries.setTriggerProperties(SqlPlaceholderParser.collectPlaceholderNames(sql));
            Iterator<Map<String, String>> it = dbSeries.iterator();
            try {
                it.hasNext();
            } finally {
                dbSeries.cleanUp(true);
            }
        } catch (Throwable e) {
            // Any failure, including the wrapped SQLException from the iterator, becomes a
            // ValidationException with a user-friendly, HTML-encoded message.
            throw new ValidationException(StringFunctions.encodeHTML(StringFunctions.getUserFriendlyErrorMessage(e)));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DbSeries createInstanceFrom(@Nonnull SeriesDefinition definition, @Nullable GUID taskID) {
        // The raw stored values are passed on. DbSeries decodes the password and replaces a null
        // SQL with an empty string.
        return new DbSeries(definition.getProperty(DATASOURCE), definition.getProperty(JDBC_URL), definition.getProperty(USERNAME), definition.getProperty(PASSWORD), definition.getProperty(SQL));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary(SeriesDefinition definition) {
        if (hasTriggerPlaceholders(definition)) {
            return getTriggerPlaceholderSummary(definition);
        }

        List<SummaryEntry> rtl = new ArrayList<>();
        String datasource = definition.getProperty(DATASOURCE);
        SummaryEntry entry;
        // The summary shows one entry: the JDBC URL when no data source name is set, otherwise the
        // data source name.
        if (StringFunctions.isEmpty(datasource)) {
            entry = new SummaryEntry(TaskPlannerServerPlugin.MSG.getMsg("series.db.jdbcurl"), definition.getProperty(JDBC_URL));
        } else {
            entry = new SummaryEntry(TaskPlannerServerPlugin.MSG.getMsg("series.db.datasource"), datasource);
        }
        rtl.add(entry);

        return new SummaryInfo(rtl);
    }
}
