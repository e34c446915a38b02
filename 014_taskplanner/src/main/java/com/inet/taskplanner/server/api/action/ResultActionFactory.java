package com.inet.taskplanner.server.api.action;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.common.SeriesDependentFactory;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Factory class to create a specific {@link ResultAction} based on a {@link ResultActionDefinition} object which was
 * usually obtained from persistent storage.
 * 
 */
@PublicApi
public abstract class ResultActionFactory<T extends ResultAction>
    extends SeriesDependentFactory<T, ResultActionDefinition, ResultActionInfo, SummaryInfo>
{

    /**
     * {@inheritDoc}
     */
    public ResultActionFactory( String extensionName )
    {
        super( extensionName );
    }

    /**
     * @param definition the definition of the result action
     * @return list of supported flavors
     */
    public abstract List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition );

    /**
     * Returns whether placeholders are resolved automatically for this result action. The default is true.
     * 
     * @return true, if this result action supports placeholders. false if not
     */
    public boolean isAutoResolvePlaceholders()
    {
        return true;
    }

    /**
     * Checks if a specific string has any placeholders that can be evaluated for this result action.
     * 
     * @param string the tested string
     * @param taskID of current task
     * @return true if the string can be resolved by any of the triggers/job-dependencies
     */
    public boolean hasPlaceholderSet( final String string, final GUID taskID )
    {
        // A null or blank string, or a null task id, gives false without any lookup.
        if( string == null || string.trim().isEmpty() || taskID == null )
        {
            return false;
        }

        Set<String> availablePlaceholdersSet = new HashSet<>();

        // An unknown task skips the trigger and job lookups; only this action's own placeholders
        // are then checked.
        TaskDefinition taskDefinition = TaskPlanner.getInstance().getTaskDefinition( taskID );
        if( taskDefinition != null )
        {
            for( TriggerDefinition triggerDefinition : taskDefinition.getTriggers() )
            {
                // An IllegalStateException from the lookup or from getInformation is ignored, and
                // that trigger contributes no placeholders.
                try
                {
                    TriggerInfo triggerInfo = (TriggerInfo)ServerPluginManager.getInstance().getSingleInstanceByName( //
                        TriggerFactory.class, triggerDefinition.getExtensionName(), false ).getInformation( taskID );
                    List<String> placeholders = triggerInfo.getPlaceholderKeys();

                    if( placeholders != null )
                    {
                        for( String s : placeholders )
                        {
                            // Trigger placeholders use curly braces, while job and action
                            // placeholders use square brackets, so "{x}" and "[x]" are separate
                            // entries.
                            String placeholder = '{' + s + '}';
                            if( !availablePlaceholdersSet.contains( placeholder ) )
                            {
                                availablePlaceholdersSet.add( placeholder );
                            }
                        }
                    }
                }
                catch( IllegalStateException e )
                {
                    // ignore
                }
            }

            for( JobDefinition jobDefinition : taskDefinition.getJobs() )
            {

                // As with triggers, an IllegalStateException here drops only this job's
                // placeholders.
                try
                {
                    JobInfo jobInfo = (JobInfo)ServerPluginManager.getInstance().getSingleInstanceByName( //
                        JobFactory.class, jobDefinition.getExtensionName(), false ).getInformation( taskID );
                    List<String> extraPlaceholders = jobInfo.getPlaceholderKeys();

                    if( extraPlaceholders != null )
                    {
                        for( String s : extraPlaceholders )
                        {
                            String placeholder = '[' + s + ']';
                            if( !availablePlaceholdersSet.contains( placeholder ) )
                            {
                                availablePlaceholdersSet.add( placeholder );
                            }
                        }
                    }
                }
                catch( IllegalStateException e )
                {
                    // ignore
                }
            }
        }

        // Unlike the trigger and job lookups, this call is not guarded, so its exceptions
        // propagate.
        ResultActionInfo aInfo = getInformation( taskID );
        List<String> extraPlaceholders = aInfo.getPlaceholderKeys();
        if( extraPlaceholders != null )
        {
            for( String s : extraPlaceholders )
            {
                String placeholder = '[' + s + ']';
                if( !availablePlaceholdersSet.contains( placeholder ) )
                {
                    availablePlaceholdersSet.add( placeholder );
                }
            }
        }

        // Plain substring match that stops at the first placeholder found anywhere in the string.
        for( String placeholder : availablePlaceholdersSet )
        {
            if( string.contains( placeholder ) )
            {
                return true;
            }
        }
        return false;
    }
}
