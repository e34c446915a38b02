package com.inet.taskplanner.server.api.series;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.series.db.DbSeriesFactory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builder to create a database series definition from column entries that
 * describe how to connect to a database and execute a sql query
 */
@PublicApi
public class DbSeriesBuilder
{

    private String user;

    private String url;

    private String password;

    private String sql;

    /**
     * Set the URL to the database. In this url the type of database is defined by
     * using its jdbc driver.<br>
     * <br>
     * The {@link SeriesFactory} with the "series.db" extension need to have the needed
     * jdbc drivers in its class path.
     * 
     * @param url the url
     * @return this builder instance
     * @see DbSeriesFactory#EXTENSION
     * @see DbSeriesFactory#JDBC_URL
     */
    public DbSeriesBuilder withUrl( @Nonnull String url )
    {
        // Null and empty are both rejected here, so the URL is set only when a usable value is
        // given; create() does not check that this was called.
        if( url == null || url.isEmpty() )
        {
            throw new IllegalArgumentException( "Url cannot be null or empty!" );
        }
        this.url = url;
        return this;
    }

    /**
     * The sql query that deliver the series.
     * 
     * @param sql the sql query
     * @return this builder instance
     * @see DbSeriesFactory#SQL
     */
    public DbSeriesBuilder withSql( @Nonnull String sql )
    {
        if( sql == null || sql.isEmpty() )
        {
            throw new IllegalArgumentException( "Sql cannot be null or empty!" );
        }
        this.sql = sql;
        return this;
    }

    /**
     * The password to connect to the database.
     * 
     * @param password the password
     * @return this builder instance
     * @see DbSeriesFactory#PASSWORD
     */
    public DbSeriesBuilder withPassword( @Nullable String password )
    {
        // Stored unchanged; DbSeries later runs a non-empty value through
        // PasswordField.decodePassword before connecting.
        this.password = password;
        return this;
    }

    /**
     * The user that should connect to the database.
     * 
     * @param user the user
     * @return this builder instance
     * @see DbSeriesFactory#USERNAME
     */
    public DbSeriesBuilder withUsername( @Nullable String user )
    {
        // Null is accepted and passed through to the definition and on to the JDBC driver.
        this.user = user;
        return this;
    }

    /**
     * Create the definition.
     * 
     * @return a new created database serie definition
     */
    public SeriesDefinition create()
    {
        // Fields whose setters were never called are written as null properties; nothing here
        // enforces that URL and SQL were set.
        SeriesDefinition definition = new SeriesDefinition( DbSeriesFactory.EXTENSION );
        definition.setProperty( DbSeriesFactory.JDBC_URL, url );
        definition.setProperty( DbSeriesFactory.USERNAME, user );
        definition.setProperty( DbSeriesFactory.PASSWORD, password );
        definition.setProperty( DbSeriesFactory.SQL, sql );
        return definition;
    }

}
