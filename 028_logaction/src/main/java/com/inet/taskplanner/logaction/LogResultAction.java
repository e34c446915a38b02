/*
 * Writes every text result of every job in a finished task to one named logger, mapping the
 * configured level to the matching logger method. handle looks the logger up once per call. It
 * then takes only the TEXT flavor results of each job container, reads each text and logs it. A
 * read failure ends the action with a TaskExecutionException and leaves any later results
 * unlogged.
 */
package com.inet.taskplanner.logaction;

import com.inet.logging.LogLevel;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;

import java.io.IOException;
import java.util.List;

/**
 * Writes each text result of the task to a logger at a log level.
 */
public class LogResultAction extends ResultAction
{

    /**
     * Name passed to LogManager.getLogger on each handle call.
     */
    private final String logName;

    private final LogLevel logLevel;

    /**
     * Creates a log action.
     * @param logName the name of the logger to write to
     * @param logLevel the level the texts are written at
     */
    public LogResultAction( String logName, LogLevel logLevel )
    {
        this.logName = logName;
        this.logLevel = logLevel;
    }

    @Override
    protected void handle( List<JobResultContainer> allJobResults ) throws TaskExecutionException
    {
        Logger logger = LogManager.getLogger( logName );
        for( JobResultContainer container : allJobResults )
        {
            List<Result> results = container.getResults( ResultFlavor.TEXT );
            for( Result result : results )
            {
                String text;
                try
                {
                    // Results of the TEXT flavor are cast to TextResult so their text can be read.
                    text = ((TextResult)result).getText();
                }
                catch( IOException e )
                {
                    throw new TaskExecutionException( e );
                }
                switch( logLevel )
                {
                    case ERROR:
                        logger.error( text );
                        break;
                    case WARN:
                        logger.warn( text );
                        break;
                    case INFO:
                        logger.info( text );
                        break;
                    case DEBUG:
                        logger.debug( text );
                        break;
                    default:
                        // Any level not listed in the cases above is logged through status.
                        logger.status( text );
                }
            }
        }
    }

}
