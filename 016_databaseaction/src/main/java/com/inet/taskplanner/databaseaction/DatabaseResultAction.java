package com.inet.taskplanner.databaseaction;

import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.field.PasswordField;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.series.db.DataSourceProvider;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.annotation.SuppressFBWarnings;

/**
 * Database action - executes the sql statement of the action over a JDBC connection or over a configured data source.
 * The placeholders of the job results are resolved by the task planner before, the date and time here.
 */
public class DatabaseResultAction extends ResultAction {

    private String dataSourceName;

    private String jdbcUrl;

    private String username;

    private String password;

    private String sql;

    /**
     * Ctor
     * @param dataSourceName the name of the data source or null for a JDBC connection
     * @param jdbcUrl the JDBC url
     * @param username the user name or null
     * @param password the encoded password or null
     * @param sql the sql statement
     */
    public DatabaseResultAction( String dataSourceName, String jdbcUrl, String username, String password, String sql ) {
        this.dataSourceName = dataSourceName;
        this.jdbcUrl = jdbcUrl;
        this.username = username;
        if( password != null && !password.isEmpty() ) {
            try {
                password = PasswordField.decodePassword( password );
            } catch( IOException e ) {
                TaskPlannerServerPlugin.LOGGER.error( e );
            }
        }
        this.password = password;
        this.sql = sql;
    }

    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "User has to provide database connection and sql statement, so the user is already in control of the input")
    @Override
    protected void handle( List<JobResultContainer> results ) throws TaskExecutionException {
        setProgress( 0 );
        ResultActionHelper helper = new ResultActionHelper();
        String statementSql = sql.replace( "[" + ResultActionHelper.PLACEHOLDER_DATE + "]", helper.getCurrentDate() ).replace( "[" + ResultActionHelper.PLACEHOLDER_TIME + "]", helper.getCurrentTime() );
        try( Connection connection = openConnection(); Statement statement = connection.createStatement() ) {
            statement.execute( statementSql );
            if( !connection.getAutoCommit() ) {
                connection.commit();
            }
        } catch( SQLException e ) {
            throw new TaskExecutionException( e );
        }
        setProgress( 100 );
    }

    private Connection openConnection() throws SQLException {
        if( StringFunctions.isEmpty( dataSourceName ) ) {
            return DriverManager.getConnection( jdbcUrl, username, password );
        }
        DataSourceProvider provider = ServerPluginManager.getInstance().getOptionalInstance( DataSourceProvider.class );
        if( provider == null ) {
            throw new SQLException( "No data sources are available: " + dataSourceName );
        }
        return provider.getConnection( dataSourceName );
    }
}
