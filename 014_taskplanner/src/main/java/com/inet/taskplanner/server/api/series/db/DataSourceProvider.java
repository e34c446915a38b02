package com.inet.taskplanner.server.api.series.db;

import com.inet.annotations.InternalApi;

import java.sql.Connection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Interface to provide JDBC data sources to be used in the task planner.
 * This provider is optional. If no DataSourceProvider is available, the lookup returns null
 * and the user can enter a JDBC URL instead.
 * <pre>{@code
 *    DataSourceProvider dataSourceProvider = ServerPluginManager.getInstance().getOptionalInstance(DataSourceProvider.class);
 * }</pre>
 */
@InternalApi
public interface DataSourceProvider {

    /**
     * Get all names of configured data sources.
     *
     * @return the list of the names
     */
    public @Nonnull List<String> getDataSourceNames();

    /**
     * Get a connection for the given data source name.
     *
     * @param name the name of the data source
     * @return the opened connection
     */
    public @Nonnull Connection getConnection(String name);

}
