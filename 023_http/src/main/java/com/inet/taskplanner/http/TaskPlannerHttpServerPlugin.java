/*
 * Adds an HTTP trigger, an HTTP result action and the servlet behind the trigger URLs to the task
 * planner by way of the server plugin lifecycle. The constructor builds the servlet once and keeps
 * it in a field. registerExtension then registers the two factories and that servlet, each under
 * the interface it extends. The init, reset and restart methods are empty, so all of the plugin's
 * work happens in the constructor, registerHelp and registerExtension.
 */
package com.inet.taskplanner.http;

import com.inet.classloader.I18nMessages;
import com.inet.http.PluginServlet;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.taskplanner.http.action.HttpResultActionFactory;
import com.inet.taskplanner.http.trigger.HttpTriggerServlet;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;

/**
 * Server plugin that extends the task planner with an HTTP trigger, an HTTP result action and the servlet serving the
 * trigger URLs.
 */
@PluginInfo( id = "taskplanner.http", //
    dependencies = "taskplanner", //
    optionalDependencies = "", //
    packages = "com.inet.taskplanner.http", //
    internal = "", //
    group = "taskplanner", //
    description = "Extends the task planner with HTTP/s triggers and actions. Tasks can be triggered using a defined URL. Tasks can "
        + "also trigger URLs using result actions.", //
    description_de = "Erweitert den Taskplaner um HTTP/s-Trigger und -Aktionen. Aufgaben können nun über eine definierte URLs ausgeführt werden. "
        + "Außerdem können nun Ergebnisaktionen definiert werden, die URLs ansprechen.", //
    version = "4.1", //
    icon = "com/inet/taskplanner/http/taskplanner_http_48.png",
    flags="optional"
)
public class TaskPlannerHttpServerPlugin implements ServerPlugin
{
    /**
     * The Logger to be used by the extensions
     */
    public static final Logger LOGGER = LogManager.getLogger( "Task Planner" );

    /**
     * The MessageBundle to be used by the extensions
     */
    public final static I18nMessages MSG = new I18nMessages( "com.inet.taskplanner.http.structure.i18n.ConfigStructure",
                                                             TaskPlannerHttpServerPlugin.class );

    /**
     * The servlet that receives the requests of the HTTP triggers
     */
    private final HttpTriggerServlet pluginServlet;

    /**
     * Creates a new instance of the plugin.
     */
    public TaskPlannerHttpServerPlugin()
    {
        // The servlet is created once per plugin instance, so each call to registerExtension
        // registers this same object rather than a new servlet.
        pluginServlet = new HttpTriggerServlet();
    }

    /**
     * Nothing is prepared here; the only state the plugin holds is the servlet built in the
     * constructor.
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
    }

    @Override
    public void registerHelp( HelpProviderContainer helpContainer )
    {
        // The help provider is built with the key taskplanner, the number 9103 and a null third
        // argument; the empty anonymous subclass adds no behaviour of its own.
        helpContainer.add( new HelpProviderImpl( "taskplanner", 9103, null ) {

        } );
    }

    @Override
    public void registerExtension( ServerPluginManager extentionContainer )
    {
        // The first argument of register is the extension interface under which the object is
        // stored.
        extentionContainer.register( ResultActionFactory.class, new HttpResultActionFactory() );
        extentionContainer.register( TriggerFactory.class, new com.inet.taskplanner.http.trigger.HttpTriggerFactory() );
        // The field is registered, not a fresh instance, which keeps the servlet tied to this
        // plugin object.
        extentionContainer.register( PluginServlet.class, pluginServlet );
    }

    /**
     * Empty: the servlet field is not cleared or rebuilt on reset.
     */
    @Override
    public void reset()
    {
    }

    /**
     * Empty as well; a restart leaves the registered factories and the servlet as they are.
     */
    @Override
    public void restart()
    {
    }
}
