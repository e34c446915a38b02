/*
 * Factory for the result action that chains one task to another. getInformation builds the editor
 * fields: either a select list of the owner's other tasks or an explanatory label when none can be
 * offered. validate checks the stored "nexttaskid" before use, and createInstanceFrom turns a
 * definition into a NextTaskResultAction. getSummary resolves the stored ID back to a task name
 * for display. All four read and write the same "nexttaskid" property.
 */
package com.inet.taskplanner.server.api.action.nexttask;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A factory for NextTaskResultAction
 *
 */
public class NextTaskResultActionFactory extends ResultActionFactory<NextTaskResultAction>
{
    
    /**
     * Create a new instance with prefix "result.nexttask."
     */
    public NextTaskResultActionFactory()
    {
        // The prefix is passed to the base class, which supplies the value returned by
        // getExtensionName.
        super( "result.nexttask" );
    }
    
    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition )
    {
        // The action needs no result data, so it only declares the NONE flavor.
        return Arrays.asList( ResultFlavor.NONE );
    }
    
    @Override
    public ResultActionInfo getInformation( GUID taskID )
    {
        String name = TaskPlannerServerPlugin.MSG.getMsg( "result.nexttask.name" );
        String description = TaskPlannerServerPlugin.MSG.getMsg( "result.nexttask.description" );
        URL icon = getClass().getResource( "/com/inet/taskplanner/server/api/action/nexttask/nexttask.png" );
        String resultactionID = "taskplanner.action.nexttask";
        
        List<Field> fields = new ArrayList<>();
        List<LocalizedKey> keys = new ArrayList<>();
        TaskExecution taskExecution;
        try
        {
            // Without a task ID there is no owner to list tasks for, so the execution stays null
            // and the "no tasks" label is shown further down.
            taskExecution = taskID != null ? TaskPlannerForUsers.getInstance().getTaskExecution( taskID ) : null;
        }
        catch( AccessDeniedException e )
        {
            // When the caller may not see the task, the field shows the denial message in place of
            // a select list, and the method returns at once.
            fields.add( new LabelField( "nexttaskid.nonedefined",
                                        TaskPlannerServerPlugin.MSG.getMsg( "result.nexttask.select" ), e.getMessage() ) );
            return new ResultActionInfo( getExtensionName(), name, description, icon, resultactionID, fields );
        }
        // A missing execution leaves keys empty, so the same label branch handles both "no task
        // ID" and "unknown task".
        if( taskExecution != null )
        {
            GUID userId = taskExecution.getOwnerId();
            List<GUID> ids = TaskPlanner.getInstance().getUserTaskIDs( userId );
            for( GUID id : ids )
            {
                // The current task is skipped so a task cannot be offered as its own successor.
                // For owner tasks A, B, C configured on A, the list holds B and C.
                if( !id.equals( taskID ) )
                {
                    TaskDefinition task = TaskPlanner.getInstance().getTaskDefinition( id );
                    // Each option uses the task GUID string as its key and the task name as its
                    // visible text.
                    keys.add( new LocalizedKey( id.toString(), task.getName() ) );
                }
            }
        }
        if( !keys.isEmpty() )
        {
            SelectField select;
            fields.add( select = new SelectField( "nexttaskid", TaskPlannerServerPlugin.MSG.getMsg( "result.nexttask.select" ),
                                                  keys ) );
            // The first option is preselected, so a saved definition always has a value. The order
            // follows getUserTaskIDs.
            select.setValue( keys.get( 0 ).getKey() );
        }
        else
        {
            fields.add( new LabelField( "nexttaskid.nonedefined",
                                        TaskPlannerServerPlugin.MSG.getMsg( "result.nexttask.select" ),
                                        TaskPlannerServerPlugin.MSG.getMsg( "result.nexttask.notasks" ) ) );
        }
        
        return new ResultActionInfo( getExtensionName(), name, description, icon, resultactionID, fields );
    }
    
    @Override
    protected void validate( ResultActionDefinition entry, GUID taskID ) throws ValidationException
    {
        String taskIdString = entry.getProperty( "nexttaskid" );
        // A missing or empty ID is rejected before GUID.valueOf is ever called on it.
        if( taskIdString == null || taskIdString.isEmpty() )
        {
            throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "result.nexttask.error.empty" ) );
        }
        // With no task context the owner checks are skipped, and only the existence check below
        // applies.
        TaskExecution taskExecution = taskID != null ? TaskPlannerForUsers.getInstance().getTaskExecution( taskID ) : null;
        if( taskExecution != null )
        {
            GUID userId = taskExecution.getOwnerId();
            List<GUID> ids = TaskPlanner.getInstance().getUserTaskIDs( userId );
            // An owner with zero or one task ID has no other task to chain to, so this case gets
            // the "no tasks" message.
            if( ids == null || ids.size() <= 1 )
            {
                throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "result.nexttask.notasks" ) );
            }
            GUID nextTaskId = GUID.valueOf( taskIdString );
            // Two cases are refused here: a task that would start itself, and a target outside the
            // owner's own task IDs.
            if( nextTaskId.equals( taskID ) || !ids.contains( nextTaskId ) )
            {
                throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "error.taskdoesnotexist" ) );
            }
        }
        // This runs in every path, including when the owner checks were skipped, so the target
        // must still have a definition.
        if( TaskPlanner.getInstance().getTaskDefinition( GUID.valueOf( taskIdString ) ) == null )
        {
            throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "error.taskdoesnotexist" ) );
        }
    }
    
    @Override
    protected NextTaskResultAction createInstanceFrom( ResultActionDefinition entry, GUID taskId )
    {
        // The task ID is not needed here; the instance reads everything from the definition.
        return new NextTaskResultAction( entry );
    }
    
    /**
     * @param entry entry
     * @return the summary
     */
    public SummaryInfo getSummary( ResultActionDefinition entry )
    {
        List<SummaryEntry> entries = new ArrayList<>();
        String id = entry.getProperty( "nexttaskid" );
        // With no stored ID the summary is empty rather than showing a placeholder.
        if( id != null )
        {
            try
            {
                // This goes through TaskPlannerForUsers, so it can throw AccessDeniedException,
                // which is handled below.
                TaskDefinition taskDefinition =
                                              TaskPlannerForUsers.getInstance().getTaskDefinition( GUID.valueOf( id ) );
                if( taskDefinition != null )
                {
                    entries.add( new SummaryEntry( TaskPlannerServerPlugin.MSG.getMsg( "result.nexttask.select" ),
                                                   taskDefinition.getName() ) );
                }
                else
                {
                    // A stored ID with no definition is shown as a deleted task instead of being
                    // dropped.
                    entries.add( new SummaryEntry( TaskPlannerServerPlugin.MSG.getMsg( "result.nexttask.select" ),
                                                   TaskPlannerServerPlugin.MSG.getMsg( "result.nexttask.taskdeleted" ) ) );
                }
            }
            catch( AccessDeniedException e )
            {
                // On access denial the entry shows the exception message in place of the task
                // name.
                entries.add( new SummaryEntry( TaskPlannerServerPlugin.MSG.getMsg( "result.nexttask.select" ),
                                               e.getMessage() ) );
            }
        }
        return new SummaryInfo( entries );
    }
    
}
