/*
 * Answers the task planner page's connect event by gathering everything the page needs and pushing
 * it over the websocket. A logged-in user is required. The user's stored view options and admin
 * permission decide whether all tasks or only the user's own are listed. The connection is
 * registered again as a watcher, and each available trigger, job, result action and series factory
 * is described in the client's language, with English texts added for other languages. The first
 * page of tasks goes out with these descriptions in one initial event, and each further page
 * follows as its own update event.
 */
package com.inet.taskplanner.server.webinterface.events;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.error.BaseErrorCode;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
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
import com.inet.taskplanner.server.webinterface.TaskDescriptions;
import com.inet.taskplanner.server.webinterface.WatcherRegistry;
import com.inet.taskplanner.server.webinterface.data.AvailableJobDescription;
import com.inet.taskplanner.server.webinterface.data.AvailableResultActionDescription;
import com.inet.taskplanner.server.webinterface.data.AvailableSettingsDescription;
import com.inet.taskplanner.server.webinterface.data.TaskTemplateDescription;
import com.inet.taskplanner.server.webinterface.events.data.ConnectData;
import com.inet.taskplanner.server.webinterface.events.data.TaskListUpdateData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * This is the first event sent by the TaskPlanner Page. It sends the initial data to the client.
 */
public class ConnectEvent extends TaskPlannerEvent<Void>
{
    /**
     * Registry keyed by the connection's polling ID; execute removes and then recreates this
     * connection's watcher entry in it.
     */
    private final WatcherRegistry session;

    /**
     * @param session used to register as new watcher
     */
    public ConnectEvent( WatcherRegistry session )
    {
        this.session = session;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEventName()
    {
        // Event name under which the client sends this event; the replies use the separate names
        // taskplanner.initialdata and taskplanner.tasklistchanged.
        return "taskplanner.connect";
    }

    /**
     * Registers the connection as watcher and sends the initial data ({@link ConnectData}) with the first page of
     * tasks, followed by one {@link TaskListUpdateData} event for every further page of tasks.
     */
    @Override
    public void execute( TaskPlannerForUsers taskPlanner, Void input, WebSocketEventHandler eventHandler,
                         WebsocketConnection connection ) throws IOException
    {
        Collection<GUID> tasks = null;

        // Task planner admin rights are needed to list every user's tasks and set the default of
        // the displayAllUser option; the configuration permission below is only passed on to the
        // client in ConnectData.
        boolean isAdmin = SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER_ADMIN );
        boolean isConfigAdmin = SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );

        //only display all user by default for admins
        HashMap<String, String> viewOptions = new HashMap<String, String>();
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        // Without a current user account there is no one whose tasks or view options could be
        // loaded, so the event fails with a login-required error.
        if( currentUser == null )
        {
            throw new AccessDeniedException( BaseErrorCode.UserLoginRequired, new Object[] { "" } );
        }

        // The user field holds the saved view options as a JSON object; when it is absent, the
        // empty map created above is used instead.
        String option = (String)currentUser.getValue( TaskPlannerServerPlugin.USERFIELD_TASKPLANNERVIEWOPTIONS );
        if( option != null )
        {
            viewOptions = (HashMap<String, String>)new Json().fromJson( option, HashMap.class );
        }

        // A missing displayAllUser option defaults to the admin flag and is written into the map
        // that is sent to the client. For example, a non-admin with no saved option gets "false".
        String displayAllUser = viewOptions.get( "filtering_displayAllUser" );
        if( displayAllUser == null )
        {
            displayAllUser = Boolean.valueOf( isAdmin ).toString();

            viewOptions.put( "filtering_displayAllUser", displayAllUser );
        }

        // Both checks must pass, so a saved "true" option on a user who is no longer admin still
        // yields only that user's own tasks.
        if( Boolean.parseBoolean( displayAllUser ) && isAdmin )
        {
            tasks = taskPlanner.getAllTaskIDs();
        }
        else
        {
            tasks = taskPlanner.getUserTaskIDs();
        }

        List taskList = new ArrayList<>();
        for( GUID taskID : tasks )
        {
            // Tasks whose execution or definition cannot be found are skipped, so the list can be
            // shorter than the ID collection.
            TaskExecution execution = taskPlanner.getTaskExecution( taskID );
            TaskDefinition definition = taskPlanner.getTaskDefinition( taskID );
            if( execution != null && definition != null )
            {
                taskList.add( TaskDescriptions.toTaskDescription( execution, definition, true ) );
            }
        }
        // Removing the watcher before creating it means a repeated connect on the same polling ID
        // starts from a new registration.
        session.removeWatcher( connection.getPollingID() );
        session.createWatcher( connection.getPollingID() );

        // The client locale is kept in tl, because the factory loops below switch the thread
        // locale to English and must restore it afterwards.
        Locale tl = ClientLocale.getThreadLocale();
        // When the client already uses English, the second lookup for English texts is skipped and
        // the English fields are left unset.
        boolean englisch = tl.getLanguage().equals( Locale.ENGLISH.getLanguage() );
        List<AvailableSettingsDescription> triggers = new ArrayList<>();
        // Each trigger factory is handled on its own; a Throwable from one is logged with the
        // factory class name and only that trigger is left out.
        for( TriggerFactory f : ServerPluginManager.getInstance().get( TriggerFactory.class ) )
        {
            try
            {
                if( f.isAvailable() )
                {
                    // Information is read under the client locale first, giving the localized
                    // display name and description.
                    TriggerInfo triggerInfo = (TriggerInfo)f.getInformation( null );
                    String keywords = f.getKeywords();
                    AvailableSettingsDescription trigger = new AvailableSettingsDescription( triggerInfo.getExtensionName(), triggerInfo.getDisplayName(), triggerInfo.getDescription(), triggerInfo.getHelpKey() );
                    trigger.setKeywords( keywords );
                    if( !englisch )
                    {
                        try
                        {
                            // The same factory is queried again under English to fill the English
                            // name, description and keywords.
                            ClientLocale.setThreadLocale( Locale.ENGLISH );
                            TriggerInfo info = (TriggerInfo)f.getInformation( null );
                            trigger.setNameEn( info.getDisplayName() );
                            trigger.setDescriptionEn( info.getDescription() );

                            trigger.setKeywordsEn( f.getKeywords() );
                        }
                        finally
                        {
                            // Restoring in finally keeps the client locale for later factories and
                            // templates even if the English lookup throws.
                            ClientLocale.setThreadLocale( tl );
                        }
                    }
                    triggers.add( trigger );
                }
            }
            catch( Throwable t )
            {
                TaskPlannerServerPlugin.LOGGER.error( f.getClass().getName() );
                TaskPlannerServerPlugin.LOGGER.error( t );
            }
        }

        // Jobs follow the same pattern as triggers, but use the richer AvailableJobDescription so
        // that condition fields can be attached.
        List<AvailableSettingsDescription> jobs = new ArrayList<>();
        for( JobFactory f : ServerPluginManager.getInstance()
                .get( JobFactory.class ) )
        {
            try
            {
                if( f.isAvailable() )
                {
                    JobInfo jobInfo = (JobInfo)f.getInformation( null );
                    String keywords = f.getKeywords();

                    AvailableJobDescription job = new AvailableJobDescription( jobInfo.getExtensionName(), jobInfo.getDisplayName(), jobInfo.getDescription(), jobInfo.getHelpKey() );
                    job.setKeywords( keywords );

                    ConditionInfo conditionInfo = jobInfo.getConditionInfo();
                    // Condition fields are set only for jobs whose info carries a ConditionInfo.
                    if( conditionInfo != null )
                    {
                        job.setConditionFields( conditionInfo.getFields() );
                    }

                    if( !englisch )
                    {
                        try
                        {
                            ClientLocale.setThreadLocale( Locale.ENGLISH );
                            JobInfo info = (JobInfo)f.getInformation( null );
                            job.setNameEn( info.getDisplayName() );
                            job.setDescriptionEn( info.getDescription() );

                            job.setKeywordsEn( f.getKeywords() );
                        }
                        finally
                        {
                            ClientLocale.setThreadLocale( tl );
                        }
                    }
                    jobs.add( job );
                }
            }
            catch( Throwable t )
            {
                TaskPlannerServerPlugin.LOGGER.error( f.getClass().getName() );
                TaskPlannerServerPlugin.LOGGER.error( t );
            }
        }

        // Result actions follow the same pattern and also carry supported result flavors and
        // placeholders.
        List<AvailableSettingsDescription> resultActions = new ArrayList<>();
        for( ResultActionFactory f : ServerPluginManager.getInstance()
                .get( ResultActionFactory.class ) )
        {
            try
            {
                if( f.isAvailable() )
                {
                    ResultActionInfo resultActionInfo = (ResultActionInfo)f.getInformation( null );
                    String keywords = f.getKeywords();

                    AvailableResultActionDescription resultAction = new AvailableResultActionDescription( resultActionInfo.getExtensionName(), resultActionInfo.getDisplayName(), resultActionInfo.getDescription(), resultActionInfo.getHelpKey() );
                    resultAction.setKeywords( keywords );

                    List<ResultFlavor> supportedFlavors = f.getSupportedFlavors( null );
                    // Flavors are set only when the factory returns a non-empty list, so null and
                    // empty both leave the description's default.
                    if( supportedFlavors != null && !supportedFlavors.isEmpty() )
                    {
                        resultAction.setResultFlavors( supportedFlavors );
                    }

                    // Each placeholder key is wrapped in brackets and collected in a set, which
                    // drops duplicates; for example the keys "name" and "name" become the single
                    // entry "[name]". A null key list leaves placeholders null.
                    HashSet<String> placeholders = null;
                    List<String> placeholderKeys = resultActionInfo.getPlaceholderKeys();
                    if( placeholderKeys != null )
                    {
                        placeholders = new HashSet<String>();
                        for( String placeholderKey : placeholderKeys )
                        {
                            String key = "[" + placeholderKey + "]";
                            if( !placeholders.contains( key ) )
                            {
                                placeholders.add( key );
                            }
                        }
                    }

                    resultAction.setPlaceholders( placeholders );

                    if( !englisch )
                    {
                        try
                        {
                            ClientLocale.setThreadLocale( Locale.ENGLISH );
                            ResultActionInfo info = (ResultActionInfo)f.getInformation( null );
                            resultAction.setNameEn( info.getDisplayName() );
                            resultAction.setDescriptionEn( info.getDescription() );

                            resultAction.setKeywordsEn( f.getKeywords() );
                        }
                        finally
                        {
                            ClientLocale.setThreadLocale( tl );
                        }
                    }
                    resultActions.add( resultAction );
                }
            }
            catch( Throwable t )
            {
                TaskPlannerServerPlugin.LOGGER.error( f.getClass().getName() );
                TaskPlannerServerPlugin.LOGGER.error( t );
            }
        }

        // Series factories are described with the plain settings description, in the same way as
        // triggers.
        List<AvailableSettingsDescription> series = new ArrayList<>();
        for( SeriesFactory f : ServerPluginManager.getInstance()
                .get( SeriesFactory.class ) )
        {
            try
            {
                if( f.isAvailable() )
                {
                    SeriesInfo seriesInfo = (SeriesInfo)f.getInformation( null );
                    String keywords = f.getKeywords();
                    AvailableSettingsDescription trigger = new AvailableSettingsDescription( seriesInfo.getExtensionName(), seriesInfo.getDisplayName(), seriesInfo.getDescription(), seriesInfo.getHelpKey() );
                    trigger.setKeywords( keywords );
                    if( !englisch )
                    {
                        try
                        {
                            ClientLocale.setThreadLocale( Locale.ENGLISH );
                            SeriesInfo info = (SeriesInfo)f.getInformation( null );
                            trigger.setNameEn( info.getDisplayName() );
                            trigger.setDescriptionEn( info.getDescription() );

                            trigger.setKeywordsEn( f.getKeywords() );
                        }
                        finally
                        {
                            ClientLocale.setThreadLocale( tl );
                        }
                    }
                    series.add( trigger );
                }
            }
            catch( Throwable t )
            {
                TaskPlannerServerPlugin.LOGGER.error( f.getClass().getName() );
                TaskPlannerServerPlugin.LOGGER.error( t );
            }
        }

        List<LocalizedKey> qualifications = new ArrayList<>();
        // Each ExecutionQualification constant is paired with its localized label from the message
        // key "execution.qualification." followed by the constant name.
        for( ExecutionQualification eq : ExecutionQualification.values() )
        {
            qualifications.add( new LocalizedKey( eq.name(), TaskPlannerServerPlugin.MSG.getMsg( "execution.qualification." + eq.name(), new Object[0] ) ) );
        }

        List<LocalizedKey> flavors = new ArrayList<>();
        // Every ResultFlavor is offered to the client as a key and label pair, independent of
        // which result actions support it.
        for( ResultFlavor rf : ResultFlavor.values() )
        {
            flavors.add( new LocalizedKey( rf.getKey(), rf.getLabel() ) );
        }

        // Only the first page goes into ConnectData; if splitIntoPages returns null or an empty
        // list, the whole task list is sent there instead. For example, three pages put page 0 in
        // the initial data and leave pages 1 and 2 for the loop at the end.
        List splitIntoPages = TaskDescriptions.splitIntoPages( taskList );

        ConnectData data = new ConnectData( isAdmin, isConfigAdmin, splitIntoPages == null || splitIntoPages.isEmpty() ? taskList : (List)splitIntoPages.get( 0 ), triggers, jobs, resultActions, series, qualifications, viewOptions, flavors );
        // add templates
        Locale pl = ClientLocale.getThreadLocale();
        // Only available templates are included; they are sorted by label before being added to
        // the initial data.
        ServerPluginManager.getInstance().get( TaskTemplateDefinition.class ).stream()
                .filter( t -> t.isAvailable() )
                .map( t -> new TaskTemplateDescription( t.getKey(), t.getName( pl ), t.getDescription( pl ) ) )
                .sorted( new Comparator<TaskTemplateDescription>()
                {
                    @Override
                    public int compare( TaskTemplateDescription o1, TaskTemplateDescription o2 )
                    {
                        // Templates are ordered by label alone; equal labels return 0, and the
                        // sorted stream keeps them in their original order.
                        if( o1.getLabel().compareTo( o2.getLabel() ) != 0 )
                        {
                            return o1.getLabel().compareTo( o2.getLabel() );
                        }
                        return 0;
                    }
                } )
                .collect( Collectors.toList() )
                .forEach( x -> data.addTaskTemplate( x ) );

        // The initial data is sent before any further page, so the client already holds the first
        // page and the settings when the updates arrive.
        connection.sendEvent( "taskplanner.initialdata", data );

        if( splitIntoPages != null )
        {
            // Sending starts at index 1 because page 0 went out with the initial data; a null page
            // list sends nothing more.
            for( int i = 1; i < splitIntoPages.size(); i++ )
            {
                connection.sendEvent( "taskplanner.tasklistchanged", new TaskListUpdateData( (List)splitIntoPages.get( i ), false ) );
            }
        }

    }

}
