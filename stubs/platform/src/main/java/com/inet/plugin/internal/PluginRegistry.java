/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.inet.plugin.Executable;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.PluginDescription;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;

/**
 * The registry of one host run: several instances per type in registration order, and the ids of the loaded plug-ins.
 */
public class PluginRegistry extends ServerPluginManager {

    /** The platform parts this stand-in stands in for: they count as loaded. */
    public static final Set<String> PLATFORM_PARTS = Set.of( "remotegui", "reporting", "mail", "maintenance", "webapi.core", "theme", "setupwizard", "help",
                                                              "processbridge", "datasource", "usersandgroupsmanager", "htmlengine" );

    private final Map<Class<?>, List<Object>> extensions = new ConcurrentHashMap<>();

    private final Map<String, PluginInfo> loaded = new ConcurrentHashMap<>();

    private final Set<String> platformParts;

    private final Properties startProperties;

    private volatile ServerPluginManagerState state = ServerPluginManagerState.INIT;

    /**
     * @param platformParts ids of platform parts that count as loaded
     * @param startProperties the properties the server was started with
     */
    public PluginRegistry( Set<String> platformParts, Properties startProperties ) {
        this.platformParts = platformParts;
        this.startProperties = startProperties;
    }

    /** Makes this registry the one ServerPluginManager.getInstance() returns. */
    void activate() {
        setInstance( this );
    }

    /** @param info the plug-in that is loaded in this run */
    void addLoaded( PluginInfo info ) {
        loaded.put( info.id(), info );
    }

    /** @param state the new state */
    void setState( ServerPluginManagerState state ) {
        this.state = state;
    }

    @Override
    public <T> void register( Class<T> type, T extension ) {
        if( extension == null ) {
            throw new IllegalArgumentException( "extension for " + type.getName() + " is null" );
        }
        extensions.computeIfAbsent( type, k -> new CopyOnWriteArrayList<>() ).add( type.cast( extension ) );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public <T> List<T> get( Class<T> type ) {
        List<Object> list = extensions.get( type );
        return list == null ? Collections.emptyList() : new ArrayList<>( (List<T>)list );
    }

    @Override
    public <T> T getSingleInstance( Class<T> type ) {
        List<T> list = get( type );
        if( list.size() != 1 ) {
            throw new IllegalStateException( list.size() + " extensions registered for " + type.getName() + ", expected one" );
        }
        return list.get( 0 );
    }

    @Override
    public <T> T getSingleInstanceByName( Class<T> type, String name, boolean flag ) {
        T found = null;
        for( T extension : get( type ) ) {
            if( extension instanceof NamedExtension && ((NamedExtension)extension).getExtensionName().equals( name ) ) {
                if( found != null ) {
                    throw new IllegalStateException( "more than one " + type.getName() + " named " + name );
                }
                found = extension;
            }
        }
        return found;
    }

    @Override
    public <T> T getOptionalInstance( Class<T> type ) {
        List<T> list = get( type );
        return list.isEmpty() ? null : list.get( 0 );
    }

    @Override
    public boolean isPluginLoaded( String pluginId ) {
        return platformParts.contains( pluginId ) || loaded.containsKey( pluginId );
    }

    @Override
    public void runIfPluginLoaded( String pluginId, Executable executable ) {
        if( isPluginLoaded( pluginId ) ) {
            executable.execute();
        }
    }

    @Override
    public ServerPluginManagerState getState() {
        return state;
    }

    @Override
    public Properties getStartProperties() {
        return startProperties;
    }

    @Override
    public String getCorePluginId() {
        return "reporting";
    }

    @Override
    public PluginDescription getPluginDescription( String pluginId ) {
        PluginInfo info = loaded.get( pluginId );
        if( info == null ) {
            return null;
        }
        return new PluginDescription() {
            @Override
            public String getDisplayName( String key, Locale locale ) {
                try {
                    Object value = PluginInfo.class.getMethod( key ).invoke( info );
                    return value instanceof String[] ? String.join( ";", (String[])value ) : String.valueOf( value );
                } catch( ReflectiveOperationException e ) {
                    throw new IllegalArgumentException( "no plug-in attribute " + key, e );
                }
            }

            @Override
            public String getDescription( Locale locale ) {
                boolean german = locale != null && "de".equals( locale.getLanguage() ) && !info.description_de().isEmpty();
                return german ? info.description_de() : info.description();
            }
        };
    }
}
