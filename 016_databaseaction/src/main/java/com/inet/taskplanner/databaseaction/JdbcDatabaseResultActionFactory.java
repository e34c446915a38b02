package com.inet.taskplanner.databaseaction;

import static com.inet.taskplanner.databaseaction.TaskPlannerDatabaseActionServerPlugin.MSG;

import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.PasswordField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Database action factory - creates actions which execute a sql statement over a JDBC connection. The driver is found
 * from the JDBC url.
 */
public class JdbcDatabaseResultActionFactory extends ResultActionFactory<DatabaseResultAction> {

    /** The property of the JDBC url */
    public static final String URL      = "url";

    /** The property of the user name */
    public static final String USERNAME = "username";

    /** The property of the password */
    public static final String PASSWORD = "password";

    /** The property of the sql statement */
    public static final String SQL      = "sql";

    /**
     * Creates a new instance of the JDBC database action factory
     */
    public JdbcDatabaseResultActionFactory() {
        super( "result.database.jdbc" );
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition ) {
        // the statement is executed whether the jobs have results or not
        return Arrays.asList( ResultFlavor.NONE );
    }

    @Override
    public ResultActionInfo getInformation( @Nullable GUID taskID ) {
        TextField url = new TextField( URL, MSG.getMsg( "taskplanner.databaseaction.url" ) );
        url.setPlaceholder( "jdbc:..." );
        List<Field> fields = Arrays.asList( url, new TextField( USERNAME, MSG.getMsg( "taskplanner.databaseaction.username" ) ),
                                            new PasswordField( PASSWORD, MSG.getMsg( "taskplanner.databaseaction.password" ) ),
                                            new TextAreaField( SQL, MSG.getMsg( "taskplanner.databaseaction.sql" ) ) );
        return new ResultActionInfo( getExtensionName(), MSG.getMsg( "taskplanner.databaseaction.jdbc.name" ),
                                     MSG.getMsg( "taskplanner.databaseaction.jdbc.description" ),
                                     getClass().getResource( "/com/inet/taskplanner/databaseaction/taskplanner_databaseaction_48.png" ),
                                     "taskplanner.action.databaseaction", fields, Arrays.asList( "date", "time" ) );
    }

    @Override
    protected void validate( ResultActionDefinition definition, @Nullable GUID taskID ) throws ValidationException {
        if( StringFunctions.isEmpty( definition.getProperty( URL ) ) ) {
            throw new ValidationException( MSG.getMsg( "taskplanner.databaseaction.error.nourl" ) );
        }
        validateSql( definition );
    }

    /**
     * Refuses an empty sql statement.
     * @param definition the definition of the action
     * @throws ValidationException if the statement is empty
     */
    static void validateSql( ResultActionDefinition definition ) throws ValidationException {
        String sql = definition.getProperty( SQL );
        if( sql == null || sql.trim().isEmpty() ) {
            throw new ValidationException( MSG.getMsg( "taskplanner.databaseaction.error.nosql" ) );
        }
    }

    @Override
    protected DatabaseResultAction createInstanceFrom( ResultActionDefinition definition, @Nullable GUID taskID ) {
        return new DatabaseResultAction( null, definition.getProperty( URL ), definition.getProperty( USERNAME ),
                                         definition.getProperty( PASSWORD ), definition.getProperty( SQL ) );
    }

    @Override
    public SummaryInfo getSummary( ResultActionDefinition definition ) {
        return new SummaryInfo( Arrays.asList( new SummaryEntry( MSG.getMsg( "taskplanner.databaseaction.url" ), definition.getProperty( URL ) ),
                                               new SummaryEntry( MSG.getMsg( "taskplanner.databaseaction.sql" ), definition.getProperty( SQL ) ) ) );
    }
}
