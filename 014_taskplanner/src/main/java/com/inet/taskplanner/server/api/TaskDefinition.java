package com.inet.taskplanner.server.api;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A server side representation of a client task with all data needed to configure backend and execute tasks.
 */
@JsonData
@PublicApi
public class TaskDefinition
{

    /**
     * Defaults for a new task: activated, empty name and description, empty lists, no series, not
     * a system task, and no group.
     */
    private boolean activated = true;

    private String name = "";

    private String description = "";

    private List<TriggerDefinition> triggers = new ArrayList<>();

    private List<JobDefinition> jobs = new ArrayList<>();

    private List<ResultActionDefinition> actions = new ArrayList<>();

    private SeriesDefinition series;

    private boolean systemTask;

    @Nullable
    private String group;

    /**
     * copyTaskModel uses this constructor. Fields keep their initializer defaults, so name and
     * description start empty rather than null.
     */
    @SuppressWarnings( "unused" )
    private TaskDefinition()
    {
    }

    /**
     * Creates and initializes a new task with the given name.
     *
     * @param name (must not be {@code null}) the name of this task.
     */
    public TaskDefinition( @Nonnull String name )
    {
        setName( name );
    }

    /**
     * @return {@code true} if this task is activated (and should executed on schedule).
     */
    public boolean isActivated()
    {
        return activated;
    }

    /**
     * @param activated the new value.
     */
    public void setActivated( boolean activated )
    {
        this.activated = activated;
    }

    /**
     * @return the name of this task.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name of this task.
     *
     * @param name (must not be {@code null}) the new name.
     * @throws IllegalArgumentException if name is no valid instance.
     */
    public void setName( @Nonnull String name )
    {
        // The explicit check is needed because @Nonnull is not enforced at runtime. An empty name
        // is allowed.
        if( name == null )
        {
            throw new IllegalArgumentException( "name must not be null" );
        }
        this.name = name;
    }

    /**
     * @return the description.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets the description.
     *
     * @param description (must not be {@code null}) the new description.
     */
    public void setDescription( String description )
    {
        // Only null is rejected; an empty description is allowed.
        if( description == null )
        {
            throw new IllegalArgumentException( "description must not be null" );
        }
        this.description = description;
    }

    /**
     * @return the flag that describes whether this task is globally usable or not.
     * @see #setSystemTask(boolean)
     */
    public boolean isSystemTask()
    {
        return systemTask;
    }

    /**
     * Marks the task as a global usable task, which means that all users can see and modify the task or
     * that the task is only visible and modifiable by the owners.
     *
     * @param systemTask if set to {@code true} the task will be globally usable, otherwise the task will
     *            only be visible and modifiable by the owners.
     */
    public void setSystemTask( boolean systemTask )
    {
        if( this.systemTask == systemTask )
        {
            return;
        }
        this.systemTask = systemTask;
    }

    /**
     * @return the group this task, can be {@code null}.
     */
    public @Nullable String getGroup()
    {
        return group;
    }

    /**
     * @param group the group name or {@code null}
     */
    public void setGroup( @Nullable String group )
    {
        this.group = group;
    }

    /**
     * Gets the finite series, if this task should only be executed a given number of times.
     *
     * @return the series definition or {@code null} to create an infinite task.
     */
    public @Nullable SeriesDefinition getSeries()
    {
        return series;
    }

    /**
     * Sets the finite series, if this task should only be executed a given number of times.
     *
     * @param series (can be {@code null} to create an infinite task.)
     */
    public void setSeries( @Nullable SeriesDefinition series )
    {
        this.series = series;
    }

    /**
     * @return the trigger definitions of this task.
     */
    public @Nonnull List<TriggerDefinition> getTriggers()
    {
        // Callers get a read-only view that reflects later changes. Changes must go through
        // addTrigger and removeTrigger so the no-null, no-duplicate rule holds.
        return Collections.unmodifiableList( triggers );
    }

    /**
     * Adds a new definition to this task.
     *
     * @param trigger (can be {@code null}) the definition.
     * @return this, the task definition (for method chaining)
     */
    public @Nonnull TaskDefinition addTrigger( @Nullable TriggerDefinition trigger )
    {
        // null and definitions already present (by equals) are ignored without error. Insertion
        // order is kept, and equals and hashCode depend on it.
        if( trigger != null && !triggers.contains( trigger ) )
        {
            triggers.add( trigger );
        }
        return this;
    }

    /**
     * Tries to remove the given definition from this task.
     *
     * @param definition (maybe {@code null}) the definition to remove.
     * @return {@code true} if, and only if, the collection of triggers contained the specified definition before the
     *         operation.
     */
    public boolean removeTrigger( @Nullable TriggerDefinition definition )
    {
        // Removes the first equal entry. When definitions are added only through addTrigger, there
        // is at most one.
        return triggers.remove( definition );
    }

    /**
     * @return the job definitions of this task.
     */
    public @Nonnull List<JobDefinition> getJobs()
    {
        return Collections.unmodifiableList( jobs );
    }

    /**
     * Adds a new definition to this task.
     *
     * @param job (can be {@code null}) the definition.
     * @return this (for method chaining)
     */
    public @Nonnull TaskDefinition addJob( @Nullable JobDefinition job )
    {
        // Same rule as addTrigger: null and duplicates are skipped.
        if( job != null && !jobs.contains( job ) )
        {
            jobs.add( job );
        }
        return this;
    }

    /**
     * Tries to remove the given definition from this task.
     *
     * @param job (maybe {@code null}) the definition to remove.
     * @return {@code true} if, and only if, the collection of jobs contained the specified definition before the
     *         operation.
     */
    public boolean removeJob( @Nullable JobDefinition job )
    {
        return jobs.remove( job );
    }

    /**
     * @return the action definitions of this task.
     */
    public @Nonnull List<ResultActionDefinition> getResultActions()
    {
        return Collections.unmodifiableList( actions );
    }

    /**
     * Adds a new definition to this task.
     *
     * @param action (can be {@code null}) the definition.
     * @return this (for method chaining)
     */
    public @Nonnull TaskDefinition addResultAction( @Nullable ResultActionDefinition action )
    {
        // Same rule as addTrigger: null and duplicates are skipped.
        if( action != null && !actions.contains( action ) )
        {
            actions.add( action );
        }
        return this;
    }

    /**
     * Tries to remove the given definition from this task.
     *
     * @param action (maybe {@code null}) the definition to remove.
     * @return {@code true} if, and only if, the collection of actions contained the specified definition before the
     *         operation.
     */
    public boolean removeResultAction( @Nullable ResultActionDefinition action )
    {
        return actions.remove( action );
    }

    /**
     * @return a deep copy of this task model.
     */
    public TaskDefinition copyTaskModel()
    {
        // name and description go through the setters, so a null in either would throw here.
        TaskDefinition copy = new TaskDefinition();
        copy.setName( name );
        copy.setDescription( description );
        copy.setActivated( isActivated() );
        // The copy's lists are assigned from copyDefinitions rather than the original list fields.
        copy.triggers = AbstractDefinition.copyDefinitions( triggers );
        copy.jobs = AbstractDefinition.copyDefinitions( jobs );
        copy.actions = AbstractDefinition.copyDefinitions( actions );
        // A null series stays null in the copy, which means an infinite task.
        if( series != null )
        {
            copy.series = series.copyDefinition();
        }
        copy.systemTask = this.systemTask;
        copy.group = this.group;
        return copy;
    }

    @Override
    public int hashCode()
    {
        // This uses the same nine fields as equals(), so equal tasks hash alike. 1231 and 1237 are
        // the values Boolean.hashCode gives for true and false. List hashes depend on element
        // order.
        final int prime = 31;
        int result = 1;
        result = prime * result + (activated ? 1231 : 1237);
        result = prime * result + (systemTask ? 1231 : 1237);
        result = prime * result + Objects.hashCode( name );
        result = prime * result + Objects.hashCode( description );
        result = prime * result + Objects.hashCode( triggers );
        result = prime * result + Objects.hashCode( series );
        result = prime * result + Objects.hashCode( jobs );
        result = prime * result + Objects.hashCode( actions );
        result = prime * result + Objects.hashCode( group );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // An exact class match is required, so a subclass instance never equals a TaskDefinition.
        // This keeps equals symmetric.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        TaskDefinition other = (TaskDefinition)obj;
        if( activated != other.activated )
        {
            return false;
        }
        if( systemTask != other.systemTask )
        {
            return false;
        }
        // Each null check mirrors Objects.equals. Lists are compared element by element in order,
        // so the same definitions added in another order make the tasks unequal.
        if( description == null )
        {
            if( other.description != null )
            {
                return false;
            }
        }
        else if( !description.equals( other.description ) )
        {
            return false;
        }
        if( jobs == null )
        {
            if( other.jobs != null )
            {
                return false;
            }
        }
        else if( !jobs.equals( other.jobs ) )
        {
            return false;
        }
        if( name == null )
        {
            if( other.name != null )
            {
                return false;
            }
        }
        else if( !name.equals( other.name ) )
        {
            return false;
        }
        if( actions == null )
        {
            if( other.actions != null )
            {
                return false;
            }
        }
        else if( !actions.equals( other.actions ) )
        {
            return false;
        }
        if( triggers == null )
        {
            if( other.triggers != null )
            {
                return false;
            }
        }
        else if( !triggers.equals( other.triggers ) )
        {
            return false;
        }
        if( !Objects.equals( series, other.series ) )
        {
            return false;
        }
        if( !Objects.equals( group, other.group ) )
        {
            return false;
        }
        return true;
    }

    /**
     * Validate this task definition, without task id (new task).
     * 
     * @throws ValidationException when this definition or the sub definitions are invalid
     * @see #validate(GUID)
     */
    public void validate() throws ValidationException
    {
        // A null task id marks the task as new.
        validate( null );
    }

    /**
     * Validate this task definition.
     * 
     * @param taskId the task id to be validated or null if the task is new
     * @throws ValidationException when this definition or the sub definitions are invalid
     */
    public void validate( GUID taskId ) throws ValidationException
    {
        // Errors from every definition are collected instead of stopping at the first one. The
        // exception is thrown only at the end, listing triggers, jobs, actions, then series.
        List<String> errors = new ArrayList<>();
        for( TriggerDefinition trigger : triggers )
        {
            try
            {
                // An IllegalStateException anywhere in this try block is reported as a missing
                // plugin for the trigger's extension name.
                TriggerFactory extension = ServerPluginManager.getInstance()
                                                              .getSingleInstanceByName( TriggerFactory.class,
                                                                                        trigger.getExtensionName(),
                                                                                        false );
                extension.validate( trigger, taskId );

            }
            catch( IllegalStateException e )
            {
                // missing plugin
                errors.add( TaskPlannerServerPlugin.MSG.getMsg( "trigger.validation.extensionMissing", trigger.getExtensionName() ) );
            }
            catch( ValidationException e )
            {
                errors.addAll( e.getErrors() );
            }
        }

        for( JobDefinition job : jobs )
        {
            try
            {
                JobFactory extension = ServerPluginManager.getInstance()
                                                          .getSingleInstanceByName( JobFactory.class,
                                                                                    job.getExtensionName(),
                                                                                    false );
                // Job and condition validation are caught separately, so a failing job check still
                // lets its condition be checked.
                try
                {
                    // Jobs and actions receive the series too, and it may be null.
                    extension.validate( job, series, taskId );
                }
                catch( ValidationException ex )
                {
                    errors.addAll( ex.getErrors() );
                }
                // The condition is optional; validateCondition runs only when one is set.
                if( job.getCondition() != null )
                {
                    try
                    {
                        extension.validateCondition( job, series, taskId );
                    }
                    catch( ValidationException ve )
                    {
                        errors.addAll( ve.getErrors() );
                    }
                }
            }
            catch( IllegalStateException e )
            {
                // missing plugin
                errors.add( TaskPlannerServerPlugin.MSG.getMsg( "job.validation.extensionMissing", job.getExtensionName() ) );
            }
        }

        for( ResultActionDefinition action : actions )
        {
            try
            {
                ResultActionFactory extension = ServerPluginManager.getInstance()
                                                                   .getSingleInstanceByName( ResultActionFactory.class,
                                                                                             action.getExtensionName(),
                                                                                             false );
                extension.validate( action, series, taskId );

            }
            catch( IllegalStateException e )
            {
                // missing plugin
                errors.add( TaskPlannerServerPlugin.MSG.getMsg( "handler.validation.extensionMissing", action.getExtensionName() ) );
            }
            catch( ValidationException e )
            {
                errors.addAll( e.getErrors() );
            }
        }

        // A null series means an infinite task, so there is nothing to validate.
        if( series != null )
        {
            try
            {
                SeriesFactory extension = ServerPluginManager.getInstance()
                                                             .getSingleInstanceByName( SeriesFactory.class,
                                                                                       series.getExtensionName(),
                                                                                       false );
                extension.validate( series, taskId );
            }
            catch( IllegalStateException e )
            {
                // missing plugin
                errors.add( TaskPlannerServerPlugin.MSG.getMsg( "series.validation.extensionMissing", series.getExtensionName() ) );
            }
            catch( ValidationException e )
            {
                errors.addAll( e.getErrors() );
            }
        }

        // The method returns normally only when no definition reported an error.
        if( !errors.isEmpty() )
        {
            throw new ValidationException( errors );
        }
    }
}
