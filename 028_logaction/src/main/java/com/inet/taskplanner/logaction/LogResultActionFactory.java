/*
 * Turns a stored result action definition into a LogResultAction that writes text results to a
 * named log at a chosen level, and describes that action to the task planner. getInformation
 * builds the editor form with a free-text log name and a fixed list of levels. createInstanceFrom
 * and getSummary both resolve the stored properties through the same two helpers, so the summary
 * shows exactly the name and level the action will use. A missing or blank name and an absent or
 * unknown level name fall back to fixed defaults, which is why validate accepts every definition.
 */
package com.inet.taskplanner.logaction;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.logging.LogLevel;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Factory for {@link LogResultAction} which supports the optional properties
 * <dl>
 * <dt>logname</dt>
 * <dd>The name for the log (logger) to store the resulting text</dd>
 * <dt>loglevel</dt>
 * <dd>The {@link com.inet.logging.LogLevel log level} the text is written to in the log stream</dd>
 * </dl>
 *
 */
public class LogResultActionFactory extends ResultActionFactory<LogResultAction>
{

    /**
     * Property key under which the form field stores its value in the definition; the field id
     * built in getInformation and the lookup in the helper use this same string, as does the level
     * key below.
     */
    private static final String PROPERTY_LOG_NAME = "logname";

    private static final String PROPERTY_LOG_LEVEL = "loglevel";

    /**
     * Serves both as the placeholder shown in an empty name field and as the actual name when the
     * property is missing or blank, so the hint matches what happens.
     */
    private static final String DEFAULT_LOG_NAME = "Task Planner";

    /**
     * Preselected in the level field and used whenever no valid level name is stored.
     */
    private static final LogLevel DEFAULT_LOG_LEVEL = LogLevel.STATUS;

    /**
     * Creates a new factory for log actions.
     */
    public LogResultActionFactory()
    {
        // Extension name that getInformation passes on through getExtensionName.
        super("action.log");
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition )
    {
        // Only text results are accepted, whatever the definition holds.
        return Arrays.asList( ResultFlavor.TEXT );
    }

    @Override
    public ResultActionInfo getInformation( GUID taskID )
    {
        String name = TaskPlannerLogActionServerPlugin.MSG.getMsg( "taskplanner.logaction.name" );
        String description = TaskPlannerLogActionServerPlugin.MSG.getMsg( "taskplanner.logaction.description" );
        URL icon = getClass().getResource( "/com/inet/taskplanner/logaction/logaction_32.png" );
        // No help key is supplied for this action.
        String helpkey = null;
        final List<Field> fields = new ArrayList<>();
        TextField logName = new TextField( PROPERTY_LOG_NAME,
                                           TaskPlannerLogActionServerPlugin.MSG.getMsg( "taskplanner.logaction.logname" ) );
        logName.setPlaceholder( DEFAULT_LOG_NAME );
        fields.add( logName );
        ArrayList<LocalizedKey> values = new ArrayList<LocalizedKey>();
        // Key and label are both the enum constant name, so a stored selection can be turned back
        // into a level with LogLevel.valueOf; STATUS is listed first to match the default.
        values.add( new LocalizedKey( LogLevel.STATUS.name(), LogLevel.STATUS.name() ) );
        values.add( new LocalizedKey( LogLevel.ERROR.name(), LogLevel.ERROR.name() ) );
        values.add( new LocalizedKey( LogLevel.WARN.name(), LogLevel.WARN.name() ) );
        values.add( new LocalizedKey( LogLevel.INFO.name(), LogLevel.INFO.name() ) );
        values.add( new LocalizedKey( LogLevel.DEBUG.name(), LogLevel.DEBUG.name() ) );
        SelectField logLevel = new SelectField( PROPERTY_LOG_LEVEL,
                TaskPlannerLogActionServerPlugin.MSG.getMsg( "taskplanner.logaction.loglevel" ), values );
        logLevel.setValue( DEFAULT_LOG_LEVEL.name() );
        fields.add( logLevel );
        return new ResultActionInfo( getExtensionName(), name, description, icon, helpkey, fields );
    }

    @Override
    protected void validate( ResultActionDefinition definition, GUID taskID ) throws ValidationException
    {
        // No validation, since none of the properties are required.
    }

    @Override
    protected LogResultAction createInstanceFrom( ResultActionDefinition definition, GUID taskID )
    {
        String logName = getResultingLogName( definition );
        LogLevel logLevel = getResultingLogLevel( definition );
        return new LogResultAction( logName, logLevel );
    }

    @Override
    public SummaryInfo getSummary( ResultActionDefinition definition )
    {
        List<SummaryEntry> entries = new ArrayList<>();
        String description = TaskPlannerLogActionServerPlugin.MSG.getMsg( "taskplanner.logaction.summary",
                                                                          getResultingLogName( definition ),
                                                                          getResultingLogLevel( definition ).name() );
        // A single entry with no key carries the whole localized sentence.
        entries.add( new SummaryEntry( null, description ) );
        return new SummaryInfo( entries );
    }

    private String getResultingLogName( ResultActionDefinition definition )
    {
        String logName = definition.getProperty( PROPERTY_LOG_NAME );
        // Whitespace-only input counts as empty, so "  " resolves to the default name; a non-blank
        // name is returned untrimmed.
        if( logName == null || logName.trim().isEmpty() )
        {
            logName = DEFAULT_LOG_NAME;
        }
        return logName;
    }

    private LogLevel getResultingLogLevel( ResultActionDefinition definition )
    {
        LogLevel logLevel = DEFAULT_LOG_LEVEL;
        try
        {
            String logLevelName = definition.getProperty( PROPERTY_LOG_LEVEL );
            // An absent property keeps the default without calling valueOf, which would fail on
            // null.
            if( logLevelName != null )
            {
                // valueOf matches the exact constant name, so "warn" in lower case throws and the
                // level stays STATUS.
                logLevel = LogLevel.valueOf( logLevelName );
            }
        }
        catch( IllegalArgumentException iae )
        {
            // The bad value is only logged; the caller still gets the default level instead of an
            // exception.
            TaskPlannerLogActionServerPlugin.LOGGER.error( iae );
        }
        return logLevel;
    }

}
