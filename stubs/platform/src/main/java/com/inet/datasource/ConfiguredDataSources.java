/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.datasource;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import com.inet.config.ConfigurationManager;
import com.inet.plugin.ServerPluginManager;

/**
 * The platform's data sources: JDBC connections named in the configuration, each by the keys
 * datasource.&lt;name&gt;.url, datasource.&lt;name&gt;.user and datasource.&lt;name&gt;.password. The Task Planner asks
 * for them through its interface DataSourceProvider, which this part serves when the Task Planner is there.
 */
public class ConfiguredDataSources {

    /** The interface of the Task Planner that asks for the data sources. */
    static final String PROVIDER = "com.inet.taskplanner.server.api.series.db.DataSourceProvider";

    /**
     * @return the names of the configured data sources, sorted
     */
    public static List<String> getDataSourceNames() {
        TreeSet<String> names = new TreeSet<>();
        for (String key : settings().stringPropertyNames()) {
            if (key.startsWith("datasource.") && key.endsWith(".url") && key.length() > 15) {
                names.add(key.substring(11, key.length() - 4));
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * @param name the name of a configured data source
     * @return a new connection to it
     * @throws IllegalArgumentException if there is no data source of the name
     * @throws IllegalStateException if the connection fails
     */
    public static Connection getConnection(String name) {
        Properties settings = settings();
        String url = settings.getProperty("datasource." + name + ".url");
        if (url == null) {
            throw new IllegalArgumentException("No data source named " + name + " is configured");
        }
        try {
            return DriverManager.getConnection(url, settings.getProperty("datasource." + name + ".user"), settings.getProperty("datasource." + name + ".password"));
        } catch (SQLException e) {
            throw new IllegalStateException("The data source " + name + " cannot be connected: " + e.getMessage(), e);
        }
    }

    /**
     * Registers the data sources as the Task Planner's DataSourceProvider, if that interface is on the class path.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void register(ServerPluginManager spm) {
        Class provider;
        try {
            provider = Class.forName(PROVIDER, false, ConfiguredDataSources.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return;
        }
        spm.register(provider, Proxy.newProxyInstance(provider.getClassLoader(), new Class[] { provider }, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getDataSourceNames":
                    return getDataSourceNames();
                case "getConnection":
                    return getConnection((String)args[0]);
                case "toString":
                    return "configured data sources";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }));
    }

    private static Properties settings() {
        return ConfigurationManager.getInstance().getCurrent().getProperties();
    }
}
