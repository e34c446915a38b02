/*
 * Answers a client's connect event by collecting the data the task planner web client needs at
 * start and sending it back over the same websocket connection. The base class runs the
 * authentication and task planner permission check before process is called. process reads the
 * current user's stored view options to decide whether the tasks of all users or only the user's
 * own are listed, and maps each task to a TaskDescription. It then registers the connection's
 * polling ID with the shared WebInterfaceSession and asks the plugin manager for every trigger,
 * job, result action and series factory and every task template. The task list is split into
 * groups: the first travels in "taskplanner.initialdata" and the rest follow as
 * "taskplanner.tasklistchanged" events, always in that order.
 */
package com.inet.taskplanner.server.webinterface.events;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ExecutionQualification;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.webinterface.TaskDescriptionMapper;
import com.inet.taskplanner.server.webinterface.WebInterfaceSession;
import com.inet.taskplanner.server.webinterface.data.AvailableJobDescription;
import com.inet.taskplanner.server.webinterface.data.AvailableResultActionDescription;
import com.inet.taskplanner.server.webinterface.data.AvailableSettingsDescription;
import com.inet.taskplanner.server.webinterface.data.TaskDescription;
import com.inet.taskplanner.server.webinterface.data.TaskTemplateDescription;
import com.inet.taskplanner.server.webinterface.events.data.ConnectData;
import com.inet.taskplanner.server.webinterface.events.data.TaskListUpdateData;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Event sent by a client when it connects; answers with the initial data of the task planner.
 */
public class ConnectEvent extends AuthenticatedTaskEvent<Void> {

    /**
     * Client registry that process adds this connection's polling ID to.
     */
    private final WebInterfaceSession webInterface;

    /**
     * @param webInterface the web interface session which tracks the connected clients
     */
    public ConnectEvent( WebInterfaceSession webInterface ) {
        this.webInterface = webInterface;
    }

    @Override
    public String getEventName() {
        return "taskplanner.connect";
    }

    @Override
    public void process( TaskPlannerForUsers users, @SuppressWarnings( "unused" ) Void data,
            @SuppressWarnings( "unused" ) WebSocketEventHandler eventHandler, WebsocketConnection connection )
            throws IOException {
        // Admin status decides which tasks are listed and the default of the all-users filter;
        // both flags are also sent to the client in ConnectData.
        boolean isAdmin = SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER_ADMIN );
        boolean isConfigAdmin = SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
        HashMap<String, Object> viewOptions = new HashMap<>();
        // View options are kept as one JSON string in a field of the user account; when it is null
        // nothing was saved and the map stays empty.
        String viewsOptionsString = UserManager.getInstance().getCurrentUserAccount().getValue( TaskPlannerServerPlugin.USERFIELD_TASKPLANNERVIEWOPTIONS );
        if( viewsOptionsString != null ) {
            Json json = new Json();
            viewOptions = json.fromJson( viewsOptionsString, HashMap.class );
        }
        // A missing entry defaults to the admin flag as the string "true" or "false" and is put
        // back into viewOptions, so the client receives the value that is actually in effect.
        Object displayAllUsersValue = viewOptions.get( "filtering_displayAllUser" );
        if( displayAllUsersValue == null ) {
            displayAllUsersValue = Boolean.valueOf( isAdmin ).toString();
            viewOptions.put( "filtering_displayAllUser", (String)displayAllUsersValue );
        }
        boolean displayAllUsers;
        // Only a String value is parsed, and it is still ANDed with isAdmin, so a non-admin never
        // gets the all-users list: a stored "true" gives true && false = false. Any other value
        // type falls back to isAdmin alone.
        if( displayAllUsersValue instanceof String ) {
            displayAllUsers = Boolean.parseBoolean( (String)displayAllUsersValue ) && isAdmin;
        } else {
            displayAllUsers = isAdmin;
        }
        ArrayList<TaskDescription> taskDescriptions = new ArrayList<>();
        List<GUID> taskIds = displayAllUsers ? users.getAllTaskIDs() : users.getUserTaskIDs();
        if( taskIds != null ) {
            for( GUID guid : taskIds ) {
                TaskExecution execution = users.getTaskExecution( guid );
                TaskDefinition definition = users.getTaskDefinition( guid );
                // Tasks whose execution or definition lookup returns null are left out of the list
                // rather than sent half filled.
                if( execution != null && definition != null ) {
                    taskDescriptions.add( TaskDescriptionMapper.createTaskDescription( execution, definition, true ) );
                }
            }
        }
        // The polling ID is removed before it is added again, so a client that connects again
        // under the same ID goes through the same removal a disconnect does.
        webInterface.removeClient( connection.getPollingID());
        webInterface.addClient( connection.getPollingID());

        List<AvailableSettingsDescription> avTriggers = new ArrayList<>();
        List<TriggerFactory> triggerInfos = ServerPluginManager.getInstance().get( TriggerFactory.class );
        for( TriggerFactory triggerFactory : triggerInfos ) {
            // Each factory is wrapped in its own try block that catches Throwable, so a failing
            // factory is logged with its class name and skipped while the others are still listed;
            // the same pattern repeats for jobs, result actions and series.
            try {
                TriggerInfo triggerInfo = triggerFactory.getInformation( null );
                AvailableSettingsDescription desc = new AvailableSettingsDescription( triggerInfo.getExtensionName(),
                        triggerInfo.getDisplayName(), triggerInfo.getDescription(), triggerInfo.getHelpKey() );
                avTriggers.add( desc );
            } catch( Throwable t ) {
                TaskPlannerServerPlugin.LOGGER.error( triggerFactory.getClass().getName() );
                TaskPlannerServerPlugin.LOGGER.error( t );
            }
        }
        List<AvailableJobDescription> avJobs = new ArrayList<>();
        List<JobFactory> jobInfos = ServerPluginManager.getInstance().get( JobFactory.class );
        for( JobFactory jobFactory : jobInfos ) {
            try {
                JobInfo jobInfo = jobFactory.getInformation( null );
                AvailableJobDescription desc = new AvailableJobDescription( jobInfo.getExtensionName(),
                        jobInfo.getDisplayName(), jobInfo.getDescription(), jobInfo.getHelpKey() );
                // Condition fields are only set when the job declares a ConditionInfo.
                ConditionInfo conditionInfo = jobInfo.getConditionInfo();
                if( conditionInfo != null ) {
                    desc.setConditionFields( conditionInfo.getFields() );
                }
                avJobs.add( desc );
            } catch( Throwable t ) {
                TaskPlannerServerPlugin.LOGGER.error( jobFactory.getClass().getName() );
                TaskPlannerServerPlugin.LOGGER.error( t );
            }
        }
        List<AvailableResultActionDescription> avResultActions = new ArrayList<>();
        List<ResultActionFactory> actionInfos = ServerPluginManager.getInstance().get( ResultActionFactory.class );
        for( ResultActionFactory resultActionFactory : actionInfos ) {
            try {
                ResultActionInfo resultActionInfo = resultActionFactory.getInformation( null );
                AvailableResultActionDescription desc = new AvailableResultActionDescription( resultActionInfo.getExtensionName(),
                    resultActionInfo.getDisplayName(), resultActionInfo.getDescription(), resultActionInfo.getHelpKey() );
                List<ResultFlavor> resultFlavors = resultActionFactory.getSupportedFlavors( null );
                // Flavors are only set on the description when the factory returns a non-empty
                // list.
                if( resultFlavors != null && !resultFlavors.isEmpty() ) {
                    desc.setResultFlavors( resultFlavors );
                }
                // Stays null when the action gives no placeholder keys, but becomes an empty set
                // for an empty list.
                HashSet<String> placeholders = null;
                List<String> placeholderKeys = resultActionInfo.getPlaceholderKeys();
                if(placeholderKeys != null) {
                    placeholders = new HashSet<>();
                    for( String string : placeholderKeys ) {
                        // Each key is wrapped in brackets, so a key "name" is offered as "[name]";
                        // the set drops any duplicates.
                        String placeholderString = "["+string+"]";
                        if( !placeholders.contains( placeholderString ) ) {
                            placeholders.add( placeholderString );
                        }
                    }
                }
                desc.setPlaceholders( placeholders );
                avResultActions.add( desc );
            } catch( Throwable t ) {
                TaskPlannerServerPlugin.LOGGER.error( resultActionFactory.getClass().getName() );
                TaskPlannerServerPlugin.LOGGER.error( t );
            }
        }
        List<AvailableSettingsDescription> avSeries = new ArrayList<>();
        List<SeriesFactory> seriesInfos = ServerPluginManager.getInstance().get( SeriesFactory.class );
        for( SeriesFactory serieFactory : seriesInfos ) {
            try {
                SeriesInfo seriesInfo = serieFactory.getInformation( null );
                AvailableSettingsDescription desc = new AvailableSettingsDescription( seriesInfo.getExtensionName(),
                        seriesInfo.getDisplayName(), seriesInfo.getDescription(), seriesInfo.getHelpKey() );
                avSeries.add( desc );
            } catch( Throwable t ) {
                TaskPlannerServerPlugin.LOGGER.error( serieFactory.getClass().getName() );
                TaskPlannerServerPlugin.LOGGER.error( t );
            }
        }

        List<LocalizedKey> qualificationKeys = new ArrayList<>();
        for( ExecutionQualification qualification : ExecutionQualification.values() ) {
            // The label is looked up under "execution.qualification." plus the enum name, while
            // the enum name itself is the key the client sends back.
            LocalizedKey key = new LocalizedKey( qualification.name(), TaskPlannerServerPlugin.MSG.getMsg( "execution.qualification." + qualification.name() ) );
            qualificationKeys.add( key );
        }

        List<LocalizedKey> resultFlavors = new ArrayList<>();
        // Lists every flavor of the enum, independent of the per-action supported flavors set
        // above.
        for( ResultFlavor resultFlavor : ResultFlavor.values() ) {
            resultFlavors.add( new LocalizedKey( resultFlavor.getKey(), resultFlavor.getLabel() ) );
        }

        // When splitting yields null or no groups, the whole task list goes into the initial data
        // and no follow-up events are sent.
        List<List<TaskDescription>> taskGroups = TaskDescriptionMapper.splitIntoGroups( taskDescriptions );

        // the first group is sent with the initial data, the other groups follow as task list updates
        ConnectData connectData = new ConnectData( isAdmin, isConfigAdmin,
                taskGroups == null || taskGroups.isEmpty() ? taskDescriptions : taskGroups.get( 0 ), avTriggers, avJobs, avResultActions, avSeries,
                qualificationKeys, viewOptions, resultFlavors );

        // Template names and descriptions are resolved in the locale bound to the current request
        // thread.
        Locale locale = ClientLocale.getThreadLocale();
        List<TaskTemplateDefinition> definitions = ServerPluginManager.getInstance().get( TaskTemplateDefinition.class );
        // Only templates reporting themselves as available are sent, sorted by label with
        // String.compareTo, which is case-sensitive.
        definitions.stream().filter( TaskTemplateDefinition::isAvailable ).
                map( t -> new TaskTemplateDescription(  t.getKey(), t.getName( locale ), t.getDescription( locale ) ) ).
                sorted( new Comparator<TaskTemplateDescription>() {

                    private int compareLabels( TaskTemplateDescription o1, TaskTemplateDescription o2 ) {
                        return o1.getLabel().compareTo( o2.getLabel() );
                    }

                    @Override
                    public int compare( TaskTemplateDescription o1, TaskTemplateDescription o2 ) {
                        return compareLabels( o1, o2 );
                    }
                } ).collect( Collectors.toList() ).
                forEach( connectData::addTaskTemplate );
        // The initial data must go first so the client holds the base list before updates arrive;
        // the loop starts at index 1 because group 0 is already inside connectData.
        connection.sendEvent( "taskplanner.initialdata", connectData );
        if( taskGroups != null ) {
            for( int i = 1; i < taskGroups.size(); i++ ) {
                connection.sendEvent( "taskplanner.tasklistchanged", new TaskListUpdateData( taskGroups.get(i), false ) );
            }
        }
    }

}
