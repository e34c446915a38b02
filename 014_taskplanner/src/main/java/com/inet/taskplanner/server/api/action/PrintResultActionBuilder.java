package com.inet.taskplanner.server.api.action;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;

/**
 * This class can create a definition for an action which prints the result of the task.
 *
 */
@PublicApi
public class PrintResultActionBuilder
{

    /**
     * Create actual result action definition with all given data.
     * 
     * @param printer the name of the printer
     * @return the result action definition
     */
    public static ResultActionDefinition create( @Nonnull String printer )
    {
        ResultActionDefinition resultActionDefinition = new ResultActionDefinition( "result.print" );
        // The printer name is stored without any null or empty check.
        resultActionDefinition.setProperty( "printer", printer );
        return resultActionDefinition;
    }
}
