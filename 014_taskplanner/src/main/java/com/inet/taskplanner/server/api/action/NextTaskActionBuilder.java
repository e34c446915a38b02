package com.inet.taskplanner.server.api.action;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.action.nexttask.NextTaskFactory;
import com.inet.taskplanner.server.api.error.ValidationException;

import javax.annotation.Nonnull;

/**
 * This class can create a definition for an action which starts a new task after a task run.
 *
 */
@PublicApi
public class NextTaskActionBuilder
{

    /**
     * Create actual result action definition with all given data.
     * 
     * @param nextTask the task which will be started if the result action executes
     * @return the result action definition
     */
    public static ResultActionDefinition create( @Nonnull GUID nextTask )
    {
        ResultActionDefinition resultActionDefinition = new ResultActionDefinition( "result.nexttask" );
        // A null task id is stored as a null property instead of failing here, leaving the
        // rejection to the validator below.
        resultActionDefinition.setProperty( "nexttaskid", nextTask != null ? nextTask.toString() : null );
        try
        {
            // Validates at build time, with null for the other two arguments; the checked
            // ValidationException becomes an unchecked IllegalArgumentException.
            new NextTaskFactory().validate( resultActionDefinition, null, null );
        }
        catch( ValidationException e )
        {
            throw new IllegalArgumentException( e.getMessage(), e );
        }
        return resultActionDefinition;
    }
}
