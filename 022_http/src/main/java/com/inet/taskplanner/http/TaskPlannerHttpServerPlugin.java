/*
 * Plugs HTTP support into the task planner. It registers a job factory and a result action factory
 * with the plugin manager in every case. The HTTP trigger factory and the webhook request handler
 * are set up only when running under the servlet API and the webapi.core plugin is loaded.
 * registerExtension and init check the same two conditions, so the trigger factory and its request
 * handler are either both set up or both skipped. Help is registered for the task planner and for
 * the web API, with the latter bound to webapi.core.
 */
package com.inet.taskplanner.http;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.taskplanner.http.action.HttpResultActionFactory;
import com.inet.taskplanner.http.job.HttpJobFactory;
import com.inet.taskplanner.http.trigger.HttpTriggerFactory;
import com.inet.taskplanner.http.trigger.WebhookRequestHandler;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.job.JobFactory;

import javax.annotation.Nonnull;

/**
 * The Server part of the TaskPlanner plugin with all the backend code.
 */
@PluginInfo(
  id = "taskplanner.http",
  //@formatter:off
  dependencies = "taskplanner",
  optionalDependencies = "setupwizard;webapi.core",
  packages = "com.inet.taskplanner.http",
  internal = "",
  //@formatter:on
  group = "taskplanner",
  version = "26.4.269",
  icon = "com/inet/taskplanner/http/taskplanner_http_48.png",
  flags = "optional")
public class TaskPlannerHttpServerPlugin implements ServerPlugin
{

  /**
   * Show messages I18N.
   */
  public static final I18nMessages MSG = new I18nMessages("com.inet.taskplanner.http.i18n.Taskplanner",
                                                   TaskPlannerHttpServerPlugin.class);

  @Nonnull
  public static final Logger       LOGGER  = LogManager.getLogger("Task Planner");

  @Override
  public void registerHelp( HelpProviderContainer container )
  {
    // Task planner help is restricted to holders of the task planner permission and is added with
    // an empty array of plugin names, while the web API help below is added with webapi.core.
    container.add( new HelpProviderImpl( "taskplanner", 9106, TaskPlanner.PERMISSION_TASKPLANNER ) {}, new String[0] );
    // Web API help requires both the webapi.core permission, obtained by name through
    // valueOfExistingOrCreate, and the task planner permission.
    container.add(
                   new HelpProviderImpl( "webapi", 9108, true,
                                         Permission.valueOfExistingOrCreate( "webapi.core" ), TaskPlanner.PERMISSION_TASKPLANNER ) {},
                   "webapi.core" );
  }

  @Override
  public void registerExtension( ServerPluginManager spm )
  {
    spm.register( JobFactory.class, new HttpJobFactory() );
    spm.register( ResultActionFactory.class, new HttpResultActionFactory() );
    // Webhook triggers need a servlet container, and runIfPluginLoaded runs the trigger
    // registration only in connection with the webapi.core plugin.
    if( ServerPluginManager.IS_SERVLET_API )
    {
      spm.runIfPluginLoaded( "webapi.core", () -> new Executable()
      {

        @Override
        public void execute()
        {
          HttpTriggerFactory.registerExtension( spm );
        }
      } );
    }
  }

  @Override
  public void init( ServerPluginManager spm )
  {
    // Uses the same guard as registerExtension, so the webhook handler is initialized exactly
    // where the HTTP trigger factory was registered.
    if( ServerPluginManager.IS_SERVLET_API )
    {
      spm.runIfPluginLoaded( "webapi.core", () -> new Executable()
      {

        @Override
        public void execute()
        {
          WebhookRequestHandler.init( spm );
        }
      } );
    }
  }

  @Override
  public void reset()
  {
    // nothing to do here
  }

  @Override
  public void restart()
  {
    // nothing to do here
  }
}
