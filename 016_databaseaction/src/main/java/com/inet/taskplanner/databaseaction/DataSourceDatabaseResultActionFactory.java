/*
 * Offers and builds the database result action that runs one SQL statement through a server data
 * source chosen by name. getInformation lists the provider's data source names for the form, and
 * validate requires a name and a non-blank statement. createInstanceFrom hands both to
 * DatabaseResultAction with no JDBC url or login, so the action opens its connection through the
 * DataSourceProvider. The SQL property key and its check are shared with
 * JdbcDatabaseResultActionFactory.
 */
package com.inet.taskplanner.databaseaction;

import static com.inet.taskplanner.databaseaction.TaskPlannerDatabaseActionServerPlugin.MSG;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.series.db.DataSourceProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Database action factory - creates actions which execute a sql statement over a data source configured in the
 * server. Offered only if the data source part is loaded.
 */
public class DataSourceDatabaseResultActionFactory extends ResultActionFactory<DatabaseResultAction> {

    /** The property of the data source name */
    public static final String DATASOURCE = "datasource";

    /**
     * Creates a new instance of the data source database action factory
     */
    public DataSourceDatabaseResultActionFactory() {
        super( "result.database.datasource" );
    }

    /**
     * Only the NONE flavor is requested, because the statement does not read job results; it runs
     * even when the jobs produced nothing.
     */
    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition ) {
        // the statement is executed whether the jobs have results or not
        return Arrays.asList( ResultFlavor.NONE );
    }

    @Override
    public ResultActionInfo getInformation( @Nullable GUID taskID ) {
        ArrayList<LocalizedKey> options = new ArrayList<>();
        // The provider is optional; without it the selection stays empty instead of failing.
        DataSourceProvider provider = ServerPluginManager.getInstance().getOptionalInstance( DataSourceProvider.class );
        if( provider != null ) {
            // The names are copied before sorting so the provider's collection is not reordered. A
            // null comparator sorts by natural, case-sensitive order, so 'B' comes before 'a'.
            List<String> names = new ArrayList<>( provider.getDataSourceNames() );
            names.sort( null );
            for( String name : names ) {
                // The data source name serves as both the stored value and the shown label.
                options.add( new LocalizedKey( name, name ) );
            }
        }
        SelectField dataSource = new SelectField( DATASOURCE, MSG.getMsg( "taskplanner.databaseaction.datasource" ), options );
        // Preselects the first name in sorted order. With no names the field has no value, and a
        // definition saved that way fails validate.
        if( !options.isEmpty() ) {
            dataSource.setValue( options.get( 0 ).getKey() );
        }
        // Uses the JDBC factory's SQL key so validateSql and the action read the statement from
        // the same property.
        List<Field> fields = Arrays.asList( dataSource, new TextAreaField( JdbcDatabaseResultActionFactory.SQL, MSG.getMsg( "taskplanner.databaseaction.sql" ) ) );
        // The closing list names the date and time placeholders, which DatabaseResultAction
        // replaces itself before executing.
        return new ResultActionInfo( getExtensionName(), MSG.getMsg( "taskplanner.databaseaction.datasource.name" ),
                                     MSG.getMsg( "taskplanner.databaseaction.datasource.description" ),
                                     getClass().getResource( "/com/inet/taskplanner/databaseaction/taskplanner_databaseaction_48.png" ),
                                     "taskplanner.action.databaseaction", fields, Arrays.asList( "date", "time" ) );
    }

    @Override
    protected void validate( ResultActionDefinition definition, @Nullable GUID taskID ) throws ValidationException {
        // An unset or empty data source name is refused before the statement is checked.
        if( StringFunctions.isEmpty( definition.getProperty( DATASOURCE ) ) ) {
            throw new ValidationException( MSG.getMsg( "taskplanner.databaseaction.error.nodatasource" ) );
        }
        JdbcDatabaseResultActionFactory.validateSql( definition );
    }

    @Override
    protected DatabaseResultAction createInstanceFrom( ResultActionDefinition definition, @Nullable GUID taskID ) {
        // No url, user or password is passed. The non-empty name makes the action ask the
        // DataSourceProvider for its connection, and the null password skips decoding.
        return new DatabaseResultAction( definition.getProperty( DATASOURCE ), null, null, null, definition.getProperty( JdbcDatabaseResultActionFactory.SQL ) );
    }

    @Override
    public SummaryInfo getSummary( ResultActionDefinition definition ) {
        return new SummaryInfo( Arrays.asList( new SummaryEntry( MSG.getMsg( "taskplanner.databaseaction.datasource" ), definition.getProperty( DATASOURCE ) ),
                                               new SummaryEntry( MSG.getMsg( "taskplanner.databaseaction.sql" ), definition.getProperty( JdbcDatabaseResultActionFactory.SQL ) ) ) );
    }

    @Override
    public boolean isAvailable() {
        // Availability depends only on the 'datasource' plugin being loaded; getInformation still
        // copes with a missing provider.
        return ServerPluginManager.getInstance().isPluginLoaded( "datasource" );
    }
}
