/*
 * Builds the description objects the web client shows for tasks, starting from a task's execution
 * state and its definition. toTaskDescription calls one helper each for the task's triggers, jobs,
 * result actions, series and history. Each part helper looks up the plugin factory registered
 * under the part's extension name. Unless brief output is asked for, the helper asks that factory
 * for updated values, a summary, field information and placeholder keys. Brief output keeps only
 * the first entry of each list, while full output also lists the factory names that can be added.
 * splitIntoPages cuts result lists into pages of 50, and two converters shift the start.day and
 * start.time properties between the server's default zone and the client's zone, changing the
 * given map in place.
 */
package com.inet.taskplanner.server.webinterface;

import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.AbstractFactory;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.history.ExecutionHistory;
import com.inet.taskplanner.server.api.history.HistoryEntry;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.taskplanner.server.internal.TaskManagerImpl;
import com.inet.taskplanner.server.internalapi.NextExecutionTimeChecker;
import com.inet.taskplanner.server.webinterface.data.AvailableKeyListDescription;
import com.inet.taskplanner.server.webinterface.data.HistoryDescription;
import com.inet.taskplanner.server.webinterface.data.JobDescription;
import com.inet.taskplanner.server.webinterface.data.ResultActionDescription;
import com.inet.taskplanner.server.webinterface.data.SerieDescription;
import com.inet.taskplanner.server.webinterface.data.SummaryDescription;
import com.inet.taskplanner.server.webinterface.data.SummaryEntryDescription;
import com.inet.taskplanner.server.webinterface.data.TaskDescription;
import com.inet.taskplanner.server.webinterface.data.TriggerDescription;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.BiConsumer;

/**
 * Utilities to handle tasks and the fields of tasks.
 */
public class TaskDescriptions {

    /**
     * Creates a {@link TaskDescription} from a {@link TaskExecution} and a {@link TaskDefinition}, using all fields
     * (needed be the details view) or just a short informationset to be shown in the overview list or in popups.
     *
     * @param taskExecution The execution of the task.
     * @param task The definition of the task.
     * @param brief If this is true only the required information is returned.
     * @return The description.
     */
    public static TaskDescription toTaskDescription( TaskExecution taskExecution, TaskDefinition task, boolean brief )
    {
        // The ID comes from the execution and the name and description from the definition, so
        // both objects must describe the same task.
        TaskDescription td = new TaskDescription( taskExecution.getTaskID().toString(), task.getName(), task.getDescription() );
        td.setLastmodified( taskExecution.getLastModified() );

        // If no account is found for the owner ID, the owner name and the deactivated flag are
        // simply not set.
        UserAccount account = UserManager.getInstance().getUserAccount(taskExecution.getOwnerId());
        if(account != null) {
            td.setOwner(account.getDisplayName());
            td.setOwnerDeactivated(!account.isActive());
        }

        td.setActive( task.isActivated() );
        td.setSystemTask( task.isSystemTask() );
        td.setGroup( task.getGroup() );
        td.setNextExecution( NextExecutionTimeChecker.getNextExecution( task ) );

        // The helpers build complete lists even in brief mode; brief only skips the factory calls
        // inside them, and the truncation below trims the lists afterwards.
        List<TriggerDescription> triggers = getTriggerDescriptions( taskExecution, task, brief );
        List<JobDescription> jobs = getJobDescriptions( taskExecution, task, brief );
        List<ResultActionDescription> results = getResultActionDescriptions( taskExecution, task, brief );
        SerieDescription serie = getSeriesDescription( taskExecution, task, brief );
        List<HistoryDescription> history = getHistoryDescriptions( taskExecution, brief );

        // Brief mode keeps only the first element of each list as a subList view of the helper's
        // list; the series needs no trimming because a task has at most one. For history the first
        // element is the last entry of getLastExecutions, because getHistoryDescriptions reverses
        // the list.
        if (brief) {
            if( triggers != null && triggers.size() > 0 )
                triggers = triggers.subList( 0, 1 );
            if( jobs != null && jobs.size() > 0 )
                jobs = jobs.subList( 0, 1 );
            if( results != null && results.size() > 0 )
                results = results.subList( 0, 1 );
            if( history != null && history.size() > 0 )
                history = history.subList( 0, 1 );
        } else {
            // Only full details carry the lists of factory names the client may choose from when
            // editing; for system tasks the lists are narrowed by isFactoryAvailable.
            boolean isSystemTask = task.isSystemTask();

            List<String> availableTriggers = new ArrayList<>();
            List<String> availableActions = new ArrayList<>();
            List<String> availableEvents = new ArrayList<>();
            List<String> availableSeries = new ArrayList<>();

            for( ResultActionFactory f : ServerPluginManager.getInstance().get( ResultActionFactory.class ) )
                if( isFactoryAvailable( f, isSystemTask ) )
                    availableActions.add( f.getExtensionName() );

            // Job factory names go into the list passed as the third constructor argument, which
            // is named availableEvents here.
            for( JobFactory f : ServerPluginManager.getInstance().get( JobFactory.class ) )
                if( isFactoryAvailable( f, isSystemTask ) )
                    availableEvents.add( f.getExtensionName() );

            for( TriggerFactory f : ServerPluginManager.getInstance().get( TriggerFactory.class ) )
                if( isFactoryAvailable( f, isSystemTask ) )
                    availableTriggers.add( f.getExtensionName() );

            for( SeriesFactory f : ServerPluginManager.getInstance().get( SeriesFactory.class ) )
                if( isFactoryAvailable( f, isSystemTask ) )
                    availableSeries.add( f.getExtensionName() );

            td.setAvailables( new AvailableKeyListDescription( availableTriggers, availableActions, availableEvents,
                                                               availableSeries ) );
        }

        // The client reads fullDetails to tell whether the optional details below were filled in
        // or left out.
        td.setFullDetails( !brief );
        td.setTrigger( triggers );
        td.setJobs( jobs );
        td.setResults( results );
        td.setSerie( serie );
        td.setHistory( history );

        return td;
    }

    /**
     * A factory counts only if it is available; for a system task it must also support system
     * tasks. Example: an available factory without system-task support is listed for a normal task
     * but not for a system task.
     */
    private static boolean isFactoryAvailable( AbstractFactory<?, ?, ?, ?> factory, boolean isSystemTask ) {
        return factory.isAvailable() && ( !isSystemTask || factory.isSupportedForSystemTasks() );
    }

    /**
     * Splits a list for the client, with a Page size of 50.
     *
     * @param list A list of taskdescriptions to be splitted
     * @return The list of pages with max 50 items. Can be null 
     */
    public static List<List<TaskDescription>> splitIntoPages( List<TaskDescription> list ) {
        // Null or empty input gives null rather than an empty page list, so callers must handle
        // null.
        if( list == null || list.isEmpty() )
            return null;

        List<List<TaskDescription>> response = new ArrayList<>();
        // The loop runs size/50+1 times and clamps both bounds. With 120 items it gives 0–50,
        // 50–100 and 100–120. With 100 items the third pass is 100–100, which is empty and skipped
        // by the continue below.
        for( int i = 0; i < list.size() / 50 + 1; i++ ) {
            int start = Math.min( i * 50, list.size() );
            int end = Math.min( i * 50 + 50, list.size() );
            // Pages are subList views backed by the input list, so structural changes to that list
            // afterwards make the pages unusable.
            List<TaskDescription> subList = list.subList( start, end );
            if(subList.isEmpty()) {
                continue;
            }
            response.add( subList );
        }

        return response;
    }

    /**
     * Builds one description per trigger. The factory details are added only in full mode, and the
     * stored properties are always converted to client time.
     */
    private static List<TriggerDescription> getTriggerDescriptions( TaskExecution taskExecution, TaskDefinition task,
                                                                    boolean brief )
    {
        List<TriggerDescription> response = new ArrayList<>();
        for( TriggerDefinition trigger : task.getTriggers() ) {
            String name = trigger.getExtensionName();
            SummaryDescription summary = null;
            Map<String, String> values = null;
            Set<String> placeholders = null;
            List<?> fields = null;

            try {
                // If anything in this try block throws IllegalStateException, the details gathered
                // so far stay null and the trigger is still listed with its stored properties.
                TriggerFactory<?> factory = ServerPluginManager.getInstance().getSingleInstanceByName( TriggerFactory.class,
                                                                                                    name, false );
                if( !brief ) {
                    GUID executionID = taskExecution.getTaskID();
                    // These values are merged over the stored properties further down, so a key
                    // returned by the factory replaces the stored value of the same key.
                    values = factory.updateValues( trigger, executionID );

                    summary = toSummaryDescription( factory.getSummary( trigger ) );
                    TriggerInfo information = factory.getInformation( trigger, executionID );
                    fields = information.getFields();
                    List<String> p = information.getPlaceholderKeys();
                    if( p != null ) {
                        // The case-insensitive TreeSet sorts the placeholders and drops entries
                        // that differ only in case. For example, "Name" and "name" both become
                        // "{Name}", and the first one seen is kept. Trigger placeholders use curly
                        // braces, while job and action placeholders use square brackets.
                        placeholders = new TreeSet<>( String.CASE_INSENSITIVE_ORDER );
                        for( String s : p ) {
                            s = '{' + s + '}';
                            if( !placeholders.contains( s ) ) {
                                placeholders.add( s );
                            }
                        }
                    }
                }
            } catch( IllegalStateException ex ) {
            }

            TriggerDescription tdescription = new TriggerDescription( trigger.getUid().toString(), name );
            tdescription.setProperties( trigger.getProperties() );
            tdescription.setPlaceholders( placeholders );
            if( values != null ) {
                tdescription.getProperties().putAll( values );
            }
            if( fields != null ) {
                // hasFields is set only when field information was fetched, which needs full mode
                // and no exception; otherwise the description keeps its default.
                tdescription.setHasFields( !fields.isEmpty() );
            }
            tdescription.setSummary( summary );

            // Of all the part helpers, only triggers convert start.day and start.time from server
            // to client time before the properties go to the client.
            convertServerToClientTime( tdescription.getProperties() );

            response.add( tdescription );
        }

        return response;
    }

    /**
     * Builds one description per job. Unlike the trigger, action and series helpers, this one
     * catches every Exception from the factory calls, not only IllegalStateException.
     */
    private static List<JobDescription> getJobDescriptions( TaskExecution taskExecution, TaskDefinition task,
                                                            boolean brief )
    {
        List<JobDescription> response = new ArrayList<>();
        for( JobDefinition job : task.getJobs() ) {
            String name = job.getExtensionName();
            SummaryDescription summary = null;
            Map<String, String> values = null;
            ArrayList<String> flavor = new ArrayList<>();
            List<?> fields = null;
            Set<String> placeholders = null;

            try {
                JobFactory<?> factory = ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class, name, false );
                if( !brief ) {
                    GUID executionID = taskExecution.getTaskID();
                    // Jobs get the task's series when updating values, so values that depend on
                    // the series can be filled in.
                    values = factory.updateValues( job, task.getSeries(), executionID );
                    summary = toSummaryDescription( factory.getSummary( job ) );
                    JobInfo information = factory.getInformation( executionID );
                    fields = information.getFields();
                    List<String> p = information.getPlaceholderKeys();
                    if( p != null ) {
                        placeholders = new TreeSet<>( String.CASE_INSENSITIVE_ORDER );
                        for( String s : p ) {
                            s = '[' + s + ']';
                            if( !placeholders.contains( s ) ) {
                                placeholders.add( s );
                            }
                        }
                    }
                }
                // Result flavors are collected in brief mode as well; if an earlier call in the
                // try block throws, the flavor list stays empty but is still set.
                for( ResultFlavor f : factory.getResultFlavors( job ) )
                    flavor.add( f.getKey() );
            } catch( Exception ex ) {
            }

            JobDescription tdescription = new JobDescription( job.getUid().toString(), name );
            tdescription.setProperties( job.getProperties() );
            if( values != null ) {
                tdescription.getProperties().putAll( values );
            }
            if( fields != null ) {
                tdescription.setHasFields( !fields.isEmpty() );
            }
            tdescription.setPlaceholders( placeholders );
            tdescription.setSummary( summary );
            tdescription.setResultFlavors( flavor );
            // Condition properties are copied only when the job has a condition; otherwise they
            // are left unset.
            if( job.getCondition() != null ) {
                tdescription.setConditionproperties( job.getCondition().getProperties() );
            }

            response.add( tdescription );
        }

        return response;
    }

    /**
     * Builds one description per result action. The factory information is fetched before the
     * brief check, so the fields flag is set in both modes.
     */
    private static List<ResultActionDescription> getResultActionDescriptions(TaskExecution taskExecution,
            TaskDefinition task, boolean brief) {
        List<ResultActionDescription> response = new ArrayList<>();
        for (ResultActionDefinition action : task.getResultActions()) {
            String name = action.getExtensionName();
            SummaryDescription summary = null;
            ArrayList<String> flavor = new ArrayList<>();
            Map<String, String> values = null;
            List<?> fields = null;
            Set<String> placeholders = null;

            try {
                ResultActionFactory<?> factory = ServerPluginManager.getInstance()
                        .getSingleInstanceByName(ResultActionFactory.class, name, false);
                GUID executionID = taskExecution.getTaskID();
                ResultActionInfo information = factory.getInformation(executionID);
                if (!brief) {
                    values = factory.updateValues(action, task.getSeries(), executionID);
                    summary = toSummaryDescription(factory.getSummary(action));
                    List<String> p = information.getPlaceholderKeys();
                    if (p != null) {
                        placeholders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                        for (String s : p) {
                            s = '[' + s + ']';
                            if (!placeholders.contains(s)) {
                                placeholders.add(s);
                            }
                        }
                    }
                }
                // Supported flavors come from the factory for this action and are collected in
                // both modes.
                for (ResultFlavor f : factory.getSupportedFlavors(action))
                    flavor.add(f.getKey());
                // Fields are read after the flavors, so if the flavor lookup throws, fields stay
                // null and hasFields keeps its default.
                fields = information.getFields();
            } catch (IllegalStateException ex) {
            }

            ResultActionDescription actionDescription = new ResultActionDescription(action.getUid().toString(), name);
            actionDescription.setProperties(action.getProperties());
            if (values != null) {
                actionDescription.getProperties().putAll(values);
            }
            // The execution qualification is copied straight from the definition, outside the try
            // block, so it is set even when the factory lookup fails.
            actionDescription.setExecutionQualification(action.getExecutionQualification());
            if (fields != null) {
                actionDescription.setHasFields(!fields.isEmpty());
            }
            actionDescription.setPlaceholders(placeholders);
            actionDescription.setSummary(summary);
            actionDescription.setResultFlavors(flavor);

            response.add(actionDescription);
        }

        return response;
    }

    /**
     * Returns null when the task has no series; otherwise builds a single description in the same
     * way as the list helpers.
     */
    private static SerieDescription getSeriesDescription( TaskExecution taskExecution, TaskDefinition task, boolean brief )
    {
        SeriesDefinition series = task.getSeries();
        if( series != null ) {
            String name = series.getExtensionName();

            SummaryDescription summary = null;
            Map<String, String> values = null;
            Set<String> placeholders = null;
            List<?> fields = null;
            try {
                SeriesFactory<?> factory = ServerPluginManager.getInstance().getSingleInstanceByName( SeriesFactory.class, name,
                                                                                                   false );
                if( !brief ) {
                    GUID executionID = taskExecution.getTaskID();
                    values = factory.updateValues( series, executionID );

                    // Cached keys are preferred, and the factory is asked only when the cache is
                    // null. An empty cached set does not lead to a factory call, and placeholders
                    // then stay null.
                    Set<String> k = series.getCachedKeys();
                    if( k == null ) {
                        k = factory.getKeys( series ); // keys not cached, determine them
                    }
                    if( k != null && !k.isEmpty() ) {
                        placeholders = new TreeSet<>( String.CASE_INSENSITIVE_ORDER );
                        for( String s : k ) {
                            // No contains check is needed because the case-insensitive TreeSet
                            // ignores entries that differ only in case from one already present.
                            placeholders.add( '{' + s + '}' );
                        }
                    }

                    summary = toSummaryDescription( factory.getSummary( series ) );
                    SeriesInfo information = factory.getInformation( executionID );
                    fields = information.getFields();
                }
            } catch( IllegalStateException ex ) {
            }

            SerieDescription serieDescription = new SerieDescription( series.getUid().toString(), name );
            serieDescription.setProperties( series.getProperties() );
            if( values != null ) {
                serieDescription.getProperties().putAll( values );
            }
            if( fields != null ) {
                serieDescription.setHasFields( !fields.isEmpty() );
            }
            serieDescription.setSummary( summary );
            serieDescription.setPlaceholders( placeholders );

            return serieDescription;
        }
        return null;
    }

    /**
     * Returns null for null input and keeps null entry lists as null instead of empty. Condition
     * entries exist only for JobSummaryInfo, so trigger, action and series summaries carry null
     * there.
     */
    private static SummaryDescription toSummaryDescription( SummaryInfo summaryInfo ) {
        if( summaryInfo == null )
            return null;

        List<SummaryEntry> entries = summaryInfo.getEntries();
        List<SummaryEntry> conditionEntries = null;
        if( summaryInfo instanceof JobSummaryInfo ) {
            conditionEntries = ( (JobSummaryInfo)summaryInfo ).getConditionEntries();
        }
        List<SummaryEntryDescription> entriesDesc = null;
        List<SummaryEntryDescription> conditionEntriesDesc = null;
        if( entries != null ) {
            entriesDesc = new ArrayList<>();
            for( SummaryEntry entry : entries ) {
                entriesDesc.add( new SummaryEntryDescription( entry.getLabel(), entry.getValue() ) );
            }
        }
        if( conditionEntries != null ) {
            conditionEntriesDesc = new ArrayList<>();
            for( SummaryEntry entry : conditionEntries ) {
                conditionEntriesDesc.add( new SummaryEntryDescription( entry.getLabel(), entry.getValue() ) );
            }
        }

        return new SummaryDescription( entriesDesc, conditionEntriesDesc );
    }

    /**
     * Returns null when there is no history or no recorded execution, so the brief trimming in
     * toTaskDescription must check for null.
     */
    private static List<HistoryDescription> getHistoryDescriptions( TaskExecution taskExecution, boolean brief )
    {
        ExecutionHistory history = taskExecution.getExecutionHistory();
        if( history == null )
            return null;

        List<HistoryEntry> lastExecutions = history.getLastExecutions();
        if( lastExecutions == null || lastExecutions.isEmpty() )
            return null;

        List<HistoryDescription> response = new ArrayList<>();

        for( HistoryEntry e : lastExecutions ) {
            List<String> errors = e.getErrors();
            // errorCount counts every error before trimming, so the client can show the true
            // total.
            int errorCount = errors == null ? 0 : errors.size();

            // Brief mode keeps one error and full mode up to ten, each copied into a new list
            // rather than a view. Example: with 25 errors, brief sends 1, full sends 10, and
            // errorCount is 25 in both.
            if(errors != null && errors.size() > 1 && brief) {
                errors = new ArrayList<>( errors.subList( 0, 1 ) );
            } else if( errors != null ) {
                errors = new ArrayList<>( errors.subList( 0, Math.min( 10, errors.size() ) ) );
            }

            List<String> resultAction = null;
            if( !brief ) {
                resultAction = e.getSkippedResultActions();
            }
            boolean running = false;
            // A finish time of 0 means not finished; the entry is marked running only if the task
            // manager still reports that execution as running.
            if( e.getExecutionFinishTime() == 0 ) {
                if( TaskManagerImpl.getInstance().isExecutionRunning( e.getExecutionId() ) ) {
                    running = true;
                }
            }
            // An entry without an execution ID is sent with a null ID instead of failing on
            // toString.
            response.add( new HistoryDescription( e.getExecutionId() == null ? null : e.getExecutionId().toString(),
                                                  e.getExecutionStartTime(), e.getExecutionFinishTime(), errors, errorCount,
                                                  resultAction, e.getExecutedSeriesCount(), e.getProgress(), running ) );
        }
        // Reversing puts the last entry of getLastExecutions first, and toTaskDescription relies
        // on this when it keeps only the first entry in brief mode.
        Collections.reverse( response );

        return response;

    }

    /**
     * Returns a Map with String,String with the Keys start.day and start.time reverse corrected
     * from the client timezone to the server timezone.
     * @param properties the properties where the start.day and start.time can be found. Can also be changed but must never be null.
     * @return the corrected properties, is the same as provided with <i>properties</i>
     */
    public static Map<String, String> convertClientToServerTime( Map<String, String> properties )
    {
        // When the client zone equals the server default zone, the map is returned unchanged.
        if( !Objects.equals( ClientTimezone.getTimeZone(), TimeZone.getDefault() ) )
        {
            ZoneId zoneId = ClientTimezone.getTimeZone().toZoneId();
            ZoneId defaultTimeZone = TimeZone.getDefault().toZoneId();
            BiConsumer<String, String> fixTime = ( String key, String propertyValue ) -> {
                if( propertyValue != null )
                {
                    try
                    {
                        // The value is read as epoch milliseconds in the client zone, and the same
                        // local date-time is then anchored in the server zone. Example: with a
                        // client at UTC+2 and a server at UTC, 10:00 client time (08:00Z) becomes
                        // 10:00Z, which moves the value two hours later.
                        ZonedDateTime time = ZonedDateTime.ofInstant( Instant.ofEpochMilli( Long.parseLong( propertyValue ) ), zoneId );
                        ZonedDateTime serverTime = time.withZoneSameLocal( defaultTimeZone );
                        TaskPlannerServerPlugin.LOGGER.debug( String.format( "[Timezone] Fix for %s= Client Time: %s --> Server Time:%s", key, time.format( DateTimeFormatter.ISO_DATE_TIME ), serverTime.format( DateTimeFormatter.ISO_DATE_TIME ) ) );
                        // toEpochSecond drops the milliseconds, so 1500 ms becomes 1000. The
                        // result is written back into the same map, so the map must be mutable.
                        properties.put( key, String.valueOf( serverTime.toEpochSecond() * 1000 ) );
                    }
                    catch( NumberFormatException e )
                    {
                        //intentionally left empty
                    }
                }
            };
            // Only these two keys are converted. A missing key gives null and is skipped, and a
            // non-numeric value is left as it is because the NumberFormatException is swallowed.
            fixTime.accept( "start.day", properties.get( "start.day" ) );
            fixTime.accept( "start.time", properties.get( "start.time" ) );
        }

        return properties;
    }

    /**
     * Returns a Map with String,String with the Keys start.day and start.time corrected
     * from the server timezone to the client timezone.
     * @param properties the properties where the start.day and start.time can be found
     * @return the corrected properties, fix is performed in-place
     */
    public static Map<String, String> convertServerToClientTime( Map<String, String> properties )
    {
        // This is the inverse of convertClientToServerTime and likewise does nothing when both
        // zones are equal.
        if( !Objects.equals( ClientTimezone.getTimeZone(), TimeZone.getDefault() ) )
        {
            ZoneId zoneId = ClientTimezone.getTimeZone().toZoneId();
            ZoneId defaultTimeZone = TimeZone.getDefault().toZoneId();
            BiConsumer<String, String> fixTime = ( String key, String propertyValue ) -> {
                if( propertyValue != null )
                {
                    try
                    {
                        // The value is read as server time, and the same local time is then
                        // anchored in the client zone. Example: with a server at UTC and a client
                        // at UTC+2, 10:00Z becomes 10:00+02:00 (08:00Z), two hours earlier, which
                        // undoes the client-to-server shift at second precision.
                        ZonedDateTime serverTime = ZonedDateTime.ofInstant( Instant.ofEpochMilli( Long.parseLong( propertyValue ) ), defaultTimeZone );
                        ZonedDateTime clientTime = serverTime.withZoneSameLocal( zoneId );
                        TaskPlannerServerPlugin.LOGGER.debug( String.format( "[Timezone] Fix for %s= Server Time: %s --> Client Time:%s", key, serverTime.format( DateTimeFormatter.ISO_DATE_TIME ), clientTime.format( DateTimeFormatter.ISO_DATE_TIME ) ) );
                        properties.put( key, String.valueOf( clientTime.toEpochSecond() * 1000 ) );
                    }
                    catch( NumberFormatException e )
                    {
                        //intentionally left empty
                    }
                }
            };
            // The same two keys as in the client-to-server direction; missing keys and non-numeric
            // values are left untouched.
            fixTime.accept( "start.day", properties.get( "start.day" ) );
            fixTime.accept( "start.time", properties.get( "start.time" ) );
        }

        return properties;
    }
}
