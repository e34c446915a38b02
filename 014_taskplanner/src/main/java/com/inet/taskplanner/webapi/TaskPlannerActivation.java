package com.inet.taskplanner.webapi;

import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Lists the plugins that have to be activated together with the task planner WebAPI plugin.
 */
public class TaskPlannerActivation implements PluginActivationInformation
{
  private static final List<String> pluginsToActivate = Arrays.asList( new String[] { "webapi.core" } );

  @Override
  public List<String> getPluginsToActivate( Map<String, Boolean> activationStatusMap )
  {
    // A missing entry counts as inactive, and null is returned, meaning nothing extra to activate.
    // Otherwise webapi.core must be activated as well.
    Boolean active = activationStatusMap.get( "taskplanner.webapi" );
    if( active == null || !active.booleanValue() )
    {
      return null;
    }

    return pluginsToActivate;
  }
}
