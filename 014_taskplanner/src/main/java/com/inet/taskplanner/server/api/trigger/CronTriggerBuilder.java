package com.inet.taskplanner.server.api.trigger;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.trigger.cron.CronTriggerFactory;

/**
 * Builder to create a trigger definition to be register in an Task definition.
 * <p>
 * Use this class if you want to create a very simple TriggerDefinition that does cron-like timetriggering.<br>
 * If you need more advanced settings or features use the trigger of taskplanner.
 */
@PublicApi
public class CronTriggerBuilder
{
    /**
     * Create new cron TriggerDefinition.
     * 
     * @param cronExpression the expression.
     * @return the definition
     */
    public static TriggerDefinition create( final String cronExpression )
    {
        // A blank expression is rejected as well as null, e.g. "   ".
        if( cronExpression == null || cronExpression.trim().isEmpty() )
        {
            throw new IllegalArgumentException( "Expression must be set!" );
        }

        // Returns null when the expression is valid, and an error message otherwise.
        String errorMessage = CronTriggerFactory.validateCronExpression( cronExpression );
        if( errorMessage != null )
        {
            throw new IllegalArgumentException( errorMessage );
        }

        TriggerDefinition def = new TriggerDefinition( "trigger.cron" );
        // The expression is stored untrimmed, exactly as given.
        def.setProperty( "trigger.cron.expression", cronExpression );

        return def;
    }
}
