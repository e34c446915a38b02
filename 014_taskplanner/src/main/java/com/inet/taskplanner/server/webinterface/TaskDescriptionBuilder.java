/*
 * Turns a task's execution and definition into the TaskDescription objects used by the web
 * interface, either as a short summary or with full details. buildTaskDescription fills the owner,
 * active flag and next execution time. It then calls the private builders for triggers, jobs,
 * result actions, series and history. Each builder looks up the plugin factory registered under a
 * definition's extension name and, unless only a summary is wanted, asks it for updated property
 * values, a summary, its fields and placeholder keys. Summary mode trims each list to its first
 * element, while full mode adds the names of every available factory kind. partition splits a list
 * of finished descriptions into chunks of at most 50.
 */
package com.inet.taskplanner.server.webinterface;

import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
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
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Creates task description objects.
 */
public class TaskDescriptionBuilder {

    /**
     * Builds a TaskDescription from a task execution and its definition.
     *
     * @param task task
     * @param def definition
     * @param onlySummary if true then only the first trigger, job, result action and history entry are included and no factory details are loaded
     * @return TaskDescription
     */
    public static TaskDescription buildTaskDescription( TaskExecution task, TaskDefinition def, boolean onlySummary )
    {
        // The task id is converted to its string form because the description carries plain
        // strings for the client.
        final TaskDescription descr = new TaskDescription(task.getTaskID().toString(), def.getName(), def.getDescription());
        descr.setLastmodified(task.getLastModified());
        // The owner is looked up by id; when no account exists, the owner name and deactivated
        // flag are simply left unset.
        final UserAccount account = UserManager.getInstance().getUserAccount(task.getOwnerId());
        if (account != null) {
            descr.setOwner(account.getDisplayName());
            // An inactive account is reported as a deactivated owner so the client can mark tasks
            // whose owner can no longer run them.
            descr.setOwnerDeactivated(!account.isActive());
        }
        descr.setActive(def.isActivated());
        descr.setNextExecution(NextExecutionTimeChecker.getNextExecution(def));

        // All builders run in both modes; the onlySummary flag is passed down so that factories
        // are not asked for updated values, summaries or placeholders when only a summary is
        // built.
        List<TriggerDescription> triggers = buildTriggers(task, def, onlySummary);
        List<JobDescription> jobs = buildJobs(task, def, onlySummary);
        List<ResultActionDescription> results = buildResultActions(task, def, onlySummary);
        SerieDescription series = buildSeries(task, def, onlySummary);
        List<HistoryDescription> history = buildHistory(task, onlySummary);

        if (onlySummary) {
            // restrict to first element of each list
            triggers = triggers != null && triggers.size() > 0 ? triggers.subList(0, 1) : triggers;
            jobs = jobs != null && jobs.size() > 0 ? jobs.subList(0, 1) : jobs;
            results = results != null && results.size() > 0 ? results.subList(0, 1) : results;
            // The series is a single object and is never trimmed, and a null history stays null.
            history = history != null && history.size() > 0 ? history.subList(0, 1) : history;
        } else {
            // fill allowed elements
            List<String> triggerNames = new ArrayList<String>();
            List<String> jobNames = new ArrayList<String>();
            List<String> resultActionNames = new ArrayList<String>();
            List<String> seriesNames = new ArrayList<String>();

            // Factories whose isAvailable returns false are left out of the offered names, even if
            // an existing definition still refers to them.
            List<ResultActionFactory> resultActions = ServerPluginManager.getInstance().get(ResultActionFactory.class);
            for (ResultActionFactory action : resultActions) {
                if (action.isAvailable()) {
                    resultActionNames.add(action.getExtensionName());
                }
            }
            List<JobFactory> jobActions = ServerPluginManager.getInstance().get(JobFactory.class);
            for (JobFactory action : jobActions) {
                if (action.isAvailable()) {
                    jobNames.add(action.getExtensionName());
                }
            }

            List<TriggerFactory> triggerActions = ServerPluginManager.getInstance().get(TriggerFactory.class);
            for (TriggerFactory action : triggerActions) {
                if (action.isAvailable()) {
                    triggerNames.add(action.getExtensionName());
                }
            }

            List<SeriesFactory> serieActions = ServerPluginManager.getInstance().get(SeriesFactory.class);
            for (SeriesFactory action : serieActions) {
                if (action.isAvailable()) {
                    seriesNames.add(action.getExtensionName());
                }
            }

            // The constructor takes the lists in the order triggers, result actions, jobs, series,
            // which differs from the order they are collected here.
            AvailableKeyListDescription abailables =
                    new AvailableKeyListDescription(triggerNames, resultActionNames, jobNames, seriesNames);
            descr.setAvailables(abailables);

        }

        // fullDetails is always the inverse of onlySummary, telling the client whether factory
        // details and the available names were loaded.
        descr.setFullDetails(!onlySummary);
        descr.setTrigger(triggers);
        descr.setJobs(jobs);
        descr.setResults(results);
        descr.setSerie(series);
        descr.setHistory(history);

        return descr;
    }

    /**
     * Creates an order list with lists of Task Entries. Each sublist contains a maximum of 50 elements.
     *
     * @param tasks Task list
     * @return Sorted list of lists of Task Entries
     */
    public static List<List<TaskDescription>> partition( List<TaskDescription> tasks )
    {
        // A null or empty input yields null rather than an empty list, so callers must check for
        // null.
        if (tasks == null || tasks.isEmpty()) {
            return null;
        }

        List<List<TaskDescription>> partitions = new ArrayList<List<TaskDescription>>();
        // The loop runs size / 50 + 1 times. For 120 tasks that is three passes giving [0,50),
        // [50,100) and [100,120). For exactly 100 tasks the third pass gives the empty range
        // [100,100), which the isEmpty check drops.
        for (int i = 0; i < (tasks.size() / 50) + 1; i++) {
            // Math.min clamps both bounds to the list size so the last chunk may be shorter than
            // 50; each chunk is a subList view of the input list.
            List<TaskDescription> partition =
                    tasks.subList(Math.min(i * 50, tasks.size()),
                                  Math.min((i + 1) * 50, tasks.size()));
            if (!partition.isEmpty()) {
                partitions.add(partition);
            }
        }
        return partitions;
    }

    /**
     * Create a trigger descriptions for a list of trigger definitions
     *
     * @param execution running execution of the task.
     * @param def definition of the task
     * @param onlySummary true to load no details from the factory
     * @return descriptions
     */
    private static List<TriggerDescription> buildTriggers( TaskExecution execution, TaskDefinition def, boolean onlySummary )
    {
        // One TriggerDescription is built per trigger definition, in the definition's order.
        List<TriggerDescription> resultList = new ArrayList<TriggerDescription>();

        for (TriggerDefinition triggerDef : def.getTriggers()) {
            String type = triggerDef.getExtensionName();
            SummaryDescription descr = null;
            Map<String, Object> updateProperties = null;
            List<?> fields = null;
            try {
                // If the lookup or a factory call throws IllegalStateException, the trigger is
                // still described from its stored properties alone, with no summary. Other
                // exception types are not caught here and propagate to the caller.
                TriggerFactory triggerFactory =
                        ServerPluginManager.getInstance().getSingleInstanceByName(TriggerFactory.class, type, false);
                if (!onlySummary) {
                    GUID executionID = execution.getTaskID();
                    // updateValues returns property values computed by the factory, which are laid
                    // over the stored properties further down.
                    updateProperties = triggerFactory.updateValues(triggerDef, executionID);
                    descr = toSummaryDescription(triggerFactory.getSummary(triggerDef));
                    fields = triggerFactory.getInformation(executionID).getFields();
                }
            } catch (IllegalStateException ise) {
                // factory not available
            }

            TriggerDescription desc = new TriggerDescription(triggerDef.getUid().toString(), type);
            // Stored properties are set first and the factory's updated values are then merged in
            // with putAll, so an updated value wins for any key present in both.
            desc.setProperties(triggerDef.getProperties());
            // overwrite properties with updated values from factory
            if (updateProperties != null) {
                desc.getProperties().putAll(updateProperties);
            }
            // hasFields is set only when the factory supplied its field list; in summary mode or
            // on failure it keeps the description's default.
            if (fields != null) {
                desc.setHasFields(!fields.isEmpty());
            }
            desc.setSummary(descr);
            resultList.add(desc);
        }
        return resultList;
    }

    private static List<JobDescription> buildJobs( TaskExecution execution, TaskDefinition def, boolean onlySummary )
    {
        List<JobDescription> resultList = new ArrayList<JobDescription>();

        // Jobs are handled like triggers, but a missing factory leaves factory null instead of
        // skipping the later steps.
        for (JobDefinition jobDef : def.getJobs()) {
            String type = jobDef.getExtensionName();
            JobFactory factory = null;
            try {
                // Any exception from the lookup is swallowed, so a job whose plugin is not
                // installed is still described from its stored properties.
                factory = ServerPluginManager.getInstance().getSingleInstanceByName(JobFactory.class, type, false);
            } catch (Exception ex) {
                // no server side implementation found
            }

            SummaryDescription descr = null;
            Map<String, Object> updateProperties = null;
            List<String> resultflavorKeys = new ArrayList<String>();
            List<?> fields = null;
            Set<String> placeholderSet = null;

            try {
                if (!onlySummary && factory != null) {
                    GUID executionID = execution.getTaskID();
                    // Unlike triggers, jobs receive the task's series definition, so updated
                    // values can depend on the configured series.
                    updateProperties = factory.updateValues(jobDef, def.getSeries(), executionID);
                    descr = toSummaryDescription(factory.getSummary(jobDef));
                    JobInfo info = factory.getInformation(executionID);
                    fields = info.getFields();

                    List<String> placeholders = info.getPlaceholderKeys();
                    if (placeholders != null) {
                        // Each placeholder key is wrapped in square brackets. The case-insensitive
                        // TreeSet keeps the result sorted and collapses keys differing only in
                        // case, so "[Name]" and "[name]" appear once.
                        placeholderSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                        for (String pKey : placeholders) {
                            String key = '[' + pKey + ']';
                            if (!placeholderSet.contains(key)) {
                                placeholderSet.add(key);
                            }
                        }
                    }
                }

                // Result flavors are read in both summary and full mode; any exception in this
                // block is ignored and leaves the flavor list holding the keys added so far.
                for (ResultFlavor resultFlavor : factory.getResultFlavors(jobDef)) {
                    resultflavorKeys.add(resultFlavor.getKey());
                }
            } catch (Exception ex) {
                // ignore
            }

            JobDescription desc = new JobDescription(jobDef.getUid().toString(), type);
            desc.setProperties(jobDef.getProperties());
            // overwrite properties with updated values from factory
            if (updateProperties != null) {
                desc.getProperties().putAll(updateProperties);
            }
            if (fields != null) {
                desc.setHasFields(!fields.isEmpty());
            }
            desc.setPlaceholders(placeholderSet);
            desc.setSummary(descr);
            desc.setResultFlavors(resultflavorKeys);
            // Condition properties are sent only when the job actually has a condition.
            if (jobDef.getCondition() != null) {
                desc.setConditionproperties(jobDef.getCondition().getProperties());
            }
            resultList.add(desc);
        }
        return resultList;
    }

    private static List<ResultActionDescription> buildResultActions( TaskExecution execution, TaskDefinition def,
            boolean onlySummary )
    {
        List<ResultActionDescription> resultList = new ArrayList<ResultActionDescription>();

        // Result actions follow the same pattern as jobs, with placeholder keys also wrapped in
        // square brackets.
        for (ResultActionDefinition resultActionDef : def.getResultActions()) {
            String type = resultActionDef.getExtensionName();
            SummaryDescription descr = null;
            Map<String, Object> updateProperties = null;
            List<String> resultflavorKeys = new ArrayList<String>();
            List<?> fields = null;
            Set<String> placeholderSet = null;

            try {
                ResultActionFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName(ResultActionFactory.class, type, false);
                GUID executionID = execution.getTaskID();
                // getInformation is called before the onlySummary check, so fields and supported
                // flavors are filled in both modes.
                ResultActionInfo info = factory.getInformation(executionID);

                if (!onlySummary) {
                    // As with jobs, the series definition is passed so updated values can take the
                    // series into account.
                    updateProperties = factory.updateValues(resultActionDef, def.getSeries(), executionID);
                    descr = toSummaryDescription(factory.getSummary(resultActionDef));
                    List<String> placeholders = info.getPlaceholderKeys();
                    if (placeholders != null) {
                        placeholderSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                        for (String pKey : placeholders) {
                            String key = '[' + pKey + ']';
                            if (!placeholderSet.contains(key)) {
                                placeholderSet.add(key);
                            }
                        }
                    }
                }

                for (ResultFlavor resultFlavor : factory.getSupportedFlavors(resultActionDef)) {
                    resultflavorKeys.add(resultFlavor.getKey());
                }

                // Fields are read last, so an IllegalStateException in an earlier step leaves
                // fields null and hasFields unset.
                fields = info.getFields();
            } catch (IllegalStateException ise) {
                // factory not available
            }

            ResultActionDescription desc = new ResultActionDescription(resultActionDef.getUid().toString(), type);
            desc.setProperties(resultActionDef.getProperties());
            // overwrite properties with updated values from factory
            if (updateProperties != null) {
                desc.getProperties().putAll(updateProperties);
            }
            // The execution qualification comes straight from the definition and is never changed
            // by the factory.
            desc.setExecutionQualification(resultActionDef.getExecutionQualification());
            if (fields != null) {
                desc.setHasFields(!fields.isEmpty());
            }
            desc.setPlaceholders(placeholderSet);
            desc.setSummary(descr);
            desc.setResultFlavors(resultflavorKeys);
            resultList.add(desc);
        }
        return resultList;

    }

    private static SerieDescription buildSeries( TaskExecution execution, TaskDefinition def, boolean onlySummary )
    {
        // A task may have no series; in that case null is returned and the description's series
        // stays null.
        SeriesDefinition seriesDef = def.getSeries();
        if (seriesDef != null) {
            String type = seriesDef.getExtensionName();
            SummaryDescription descr = null;
            Map<String, Object> updateProperties = null;
            Set<String> placeholderSet = null;
            List<?> fields = null;

            try {
                SeriesFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName(SeriesFactory.class, type, false);
                if (!onlySummary) {
                    GUID executionID = execution.getTaskID();
                    updateProperties = factory.updateValues(seriesDef, executionID);
                    // Keys cached on the series definition are preferred; the factory is asked for
                    // them only when no cache exists.
                    Set<String> placeholders = seriesDef.getCachedKeys();
                    if (placeholders == null) {
                        placeholders = factory.getKeys(seriesDef);
                    }
                    // An empty or null key set leaves placeholderSet null rather than creating an
                    // empty set.
                    if (placeholders != null && !placeholders.isEmpty()) {
                        placeholderSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                        for (String pKey : placeholders) {
                            // Series keys are wrapped in curly braces, unlike the square brackets
                            // used for job and result action placeholders.
                            placeholderSet.add('{' + pKey + '}');
                        }
                    }
                    descr = toSummaryDescription(factory.getSummary(seriesDef));
                    fields = factory.getInformation(executionID).getFields();
                }
            } catch (IllegalStateException ise) {
                // factory not available
            }

            SerieDescription desc = new SerieDescription(seriesDef.getUid().toString(), type);
            desc.setProperties(seriesDef.getProperties());
            // overwrite properties with updated values from factory
            if (updateProperties != null) {
                desc.getProperties().putAll(updateProperties);
            }
            if (fields != null) {
                desc.setHasFields(!fields.isEmpty());
            }
            desc.setSummary(descr);
            desc.setPlaceholders(placeholderSet);
            return desc;
        }
        return null;
    }

    /**
     * Converts a SummaryInfo object to a SummaryDescription object.
     */
    private static SummaryDescription toSummaryDescription( SummaryInfo summary )
    {
        // A null summary yields null. A null entry list likewise stays null rather than becoming
        // an empty list, so the client can tell a missing list from an empty one.
        if (summary == null) {
            return null;
        } else {
            List<SummaryEntry> entries = summary.getEntries();
            List<SummaryEntry> conditionEntries = null;
            // Only job summaries carry condition entries; for every other summary type the
            // condition list stays null.
            if (summary instanceof JobSummaryInfo) {
                conditionEntries = ((JobSummaryInfo)summary).getConditionEntries();
            }

            List<SummaryEntryDescription> descrEntries = null;
            List<SummaryEntryDescription> descrConditionEntries = null;
            if (entries != null) {
                descrEntries = new ArrayList<SummaryEntryDescription>();
                for (SummaryEntry entry : entries) {
                    descrEntries.add(new SummaryEntryDescription(entry.getLabel(), entry.getValue()));
                }
            }

            if (conditionEntries != null) {
                descrConditionEntries = new ArrayList<SummaryEntryDescription>();
                for (SummaryEntry entry : conditionEntries) {
                    descrConditionEntries.add(new SummaryEntryDescription(entry.getLabel(), entry.getValue()));
                }
            }
            return new SummaryDescription(descrEntries, descrConditionEntries);
        }

    }

    private static List<HistoryDescription> buildHistory( TaskExecution execution, boolean onlySummary )
    {
        // null is returned when there is no history or it has no entries, never an empty list.
        ExecutionHistory history = execution.getExecutionHistory();
        if (history != null) {
            List<HistoryEntry> histList = history.getLastExecutions();
            if (histList != null && !histList.isEmpty()) {
                List<HistoryDescription> descrHistList = new ArrayList<HistoryDescription>();
                for (HistoryEntry entry : histList) {
                    List<String> errorList = entry.getErrors();
                    // errorCount holds the total before trimming. For example, 25 errors in full
                    // mode give a list of 10 and a count of 25, so the client can show how many
                    // were left out.
                    int errorCount = errorList == null ? 0 : errorList.size();
                    // In summary mode at most one error is kept; otherwise at most ten. Both
                    // branches copy into a new ArrayList so the result does not share the entry's
                    // list.
                    if (errorList != null && errorList.size() > 1 && onlySummary) {
                        // only one entry
                        errorList = new ArrayList<String>(errorList.subList(0, 1));
                    } else if (errorList != null) {
                        errorList = new ArrayList<String>(errorList.subList(0, Math.min(10, errorList.size())));
                    }

                    List<String> skippedResultActions = null;

                    // Skipped result actions are sent only with full details and stay null in
                    // summary mode.
                    if (!onlySummary) {
                        skippedResultActions = entry.getSkippedResultActions();
                    }

                    descrHistList.add(new HistoryDescription(entry.getExecutionStartTime(),
                                                             entry.getExecutionFinishTime(),
                                                             errorList,
                                                             errorCount,
                                                             skippedResultActions,
                                                             entry.getExecutedSeriesCount(),
                                                             entry.getProgress()));
                }
                // The list is reversed, so the last entry returned by getLastExecutions comes
                // first; the summary trim in buildTaskDescription therefore keeps that entry.
                Collections.reverse(descrHistList);
                return descrHistList;
            }
        }
        return null;
    }

}
