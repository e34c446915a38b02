/*
 * Runs one SQL query and hands its rows out as maps from column name to string value. Calling
 * iterator first closes any open iterator. It then opens a connection: from the data source
 * provider when a data source name is set and a provider exists, otherwise through DriverManager
 * with the URL, user and password. It turns placeholders into bound parameters from the trigger
 * properties and executes the query. The connection, statement and result set belong to the single
 * active iterator until cleanUp or the next iterator call closes them. Trigger properties must be
 * set before iterator is called, because the new iterator reads them while it is being built.
 */
package com.inet.taskplanner.server.api.series.db;

import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.field.PasswordField;
import com.inet.taskplanner.server.api.series.Series;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * The {@link Series} providing the rows of a jdbc source.
 */
public class DbSeries implements Series {

    private final String                dataSourceName;
    private final String                username;
    private final String                jdbcUrl;
    private final String                password;
    private final String                sql;

    /**
     * Empty until setTriggerProperties is called. Values set later reach only iterators created
     * after that call.
     */
    private Map<String, String>         triggerProperties = Collections.emptyMap();

    /**
     * At most one query is open per series at a time.
     */
    private RowIterator                 activeIterator;

    static final DataSourceProvider     dataSourceProvider;

    static {
        // Looked up once, when the class loads. It is null when no provider exists, and then every
        // series connects by JDBC URL. DbSeriesFactory reads the same field to build its form.
        dataSourceProvider = ServerPluginManager.getInstance().getOptionalInstance(DataSourceProvider.class);
    }

    /**
     * The constructor
     *
     * @param dataSourceName the name of the {@link DataSourceProvider} data source
     * @param jdbcUrl the JDBC url
     * @param username the username or null
     * @param password the password or null
     * @param sql the sql
     */
    public DbSeries(String dataSourceName, String jdbcUrl, String username, String password, String sql) {
        this.dataSourceName = dataSourceName;
        this.jdbcUrl = jdbcUrl;
        this.username = username;
        // A non-empty password arrives in PasswordField's encoded form and is decoded here. If
        // decoding fails, the error is logged and the value is kept as given. Null and empty
        // passwords are passed on unchanged.
        if (password != null && !password.isEmpty()) {
            try {
                password = PasswordField.decodePassword(password);
            } catch (IOException e) {
                TaskPlannerServerPlugin.LOGGER.error(e);
            }
        }
        this.password = password;
        // A null SQL is stored as an empty string, so the parser always receives text.
        this.sql = sql == null ? "" : sql;
    }

    /**
     * {@inheritDoc}
     * @return a new iterator over the rows of the query result
     */
    @Override
    public Iterator<Map<String, String>> iterator() {
        // Closing the previous iterator first releases the connection of an iteration that was
        // abandoned. After this call the old iterator can no longer read rows.
        cleanUp(true);
        return activeIterator = new RowIterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTriggerProperties(@Nonnull Map<String, String> properties) {
        // The map is copied, so later changes to the caller's map have no effect on this series.
        triggerProperties = new HashMap<>(properties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanUp(boolean forPreview) {
        // A second call finds no active iterator and does nothing.
        if (activeIterator != null) {
            activeIterator.close();
            activeIterator = null;
        }
    }

    /**
     * Opens and executes the query in its constructor and holds the JDBC resources until close.
     */
    class RowIterator implements Closeable, Iterator<Map<String, String>> {

        private final Connection connection;
        private final PreparedStatement statement;
        private final ResultSet resultSet;
        private boolean rowAvailable;

        @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "User has to provide database connection and sql query, so the user is already in control of the input")
        RowIterator() {
            Connection con = null;
            PreparedStatement stmt = null;
            try {
                if (!StringFunctions.isEmpty(dataSourceName) && dataSourceProvider != null) {
                    con = dataSourceProvider.getConnection(dataSourceName);
                } else {
                    con = DriverManager.getConnection(jdbcUrl, username, password);
                }
                // For example, "SELECT * FROM t WHERE id = {id}" with trigger property id=5
                // becomes "... id = ?". The value "5" is then bound using the parameter type the
                // driver reports.
                SqlPlaceholderParser.ParsedSql parsedSql = SqlPlaceholderParser.parse(sql, triggerProperties);
                stmt = con.prepareStatement(parsedSql.sql);
                SqlPlaceholderParser.bindParameters(stmt, parsedSql.parameters, parsedSql.stringFlags);
                resultSet = stmt.executeQuery();
            } catch (SQLException e) {
                // The result set was never created, so only the statement and the connection need
                // closing. Errors from these closes are swallowed so that the original
                // SQLException is the one reported, wrapped because an Iterator cannot throw
                // checked exceptions.
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Throwable ignore) {
                }
                try {
                    if (con != null) {
                        con.close();
                    }
                } catch (Throwable ignore) {
                }
                throw new RuntimeException(e);
            }
            connection = con;
            statement = stmt;
        }

        @Override
        public boolean hasNext() {
            try {
                // The flag records that the cursor has already moved onto an unread row. Without
                // it, calling hasNext twice would skip a row.
                return rowAvailable || (rowAvailable = resultSet.next());
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        public Map<String, String> readRow() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Clearing the flag makes the next hasNext move the cursor forward.
            rowAvailable = false;
            HashMap<String, String> resultMap = new HashMap<>();
            try {
                ResultSetMetaData metaData = resultSet.getMetaData();
                // JDBC columns are numbered from 1. Keys use the column name, so a later column
                // with a duplicate name overwrites an earlier one. SQL NULL values become null
                // entries.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    resultMap.put(metaData.getColumnName(i), resultSet.getString(i));
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            return resultMap;
        }

        @Override
        public void close() {
            // Resources are closed in the reverse order of opening, each in its own try block, so
            // one failing close does not leave the others open.
            try {
                resultSet.close();
            } catch (Throwable ignore) {
            }
            try {
                statement.close();
            } catch (Throwable ignore) {
            }
            try {
                connection.close();
            } catch (Throwable ignore) {
            }
        }

        @Override
        public Map<String, String> next() {
            return readRow();
        }

    }
}
