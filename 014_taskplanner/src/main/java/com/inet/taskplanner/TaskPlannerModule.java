/*
 * Describes the task planner web module to the hosting Angular GUI: its localized name and
 * description, access path, icons, color and access rules. PATH is also used by the servlet and by
 * notification target URLs, and KEY_LICENCE is shared with the feature license class. The module
 * requires login and the task planner permission, is not internal, and stays available in recovery
 * mode.
 */
package com.inet.taskplanner;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;
import com.inet.taskplanner.server.api.TaskPlanner;

import java.net.URL;

/**
 * The web angular module to manage time controlled tasks.
 *
 */
public class TaskPlannerModule extends AngularModule
{

    /**
     * Feature license key of this module
     */
    public static final String KEY_LICENCE = "taskplanner";

    /**
     * Path to access this module
     */
    public static final String PATH = "/taskplanner";

    @Override
    public String getName()
    {
        return TaskPlannerServerPlugin.MSG.getMsg( "taskplannerModuleName" );
    }

    @Override
    public String getPath()
    {
        return PATH;
    }

    @Override
    public String getDescription()
    {
        return TaskPlannerServerPlugin.MSG.getMsg( "taskplannerModuleDescription" );
    }

    @Override
    public String getIconUrl()
    {
        // No small icon URL is given; only the big icon below is provided.
        return null;
    }

    /**
     * Returns the smallest bundled icon that is at least the requested size, capped at 512: a
     * request of 60 gets the 70 pixel file, 200 gets 256, and 1000 gets 512.
     */
    @Override
    public URL getBigIconUrl( int recommendedSize )
    {
        // suggest icon sizes are 32, 48, 70, 128, 256, 512
        if( recommendedSize <= 32 )
        {
            // Zero and negative sizes also land here and get the 32 pixel file.
            return getClass().getResource( "/com/inet/taskplanner/structure/taskplanner_32.png" );
        }
        if( recommendedSize <= 48 )
        {
            return getClass().getResource( "/com/inet/taskplanner/structure/taskplanner_48.png" );
        }
        if( recommendedSize <= 70 )
        {
            return getClass().getResource( "/com/inet/taskplanner/structure/taskplanner_70.png" );
        }
        if( recommendedSize <= 128 )
        {
            return getClass().getResource( "/com/inet/taskplanner/structure/taskplanner_128.png" );
        }
        if( recommendedSize <= 256 )
        {
            return getClass().getResource( "/com/inet/taskplanner/structure/taskplanner_256.png" );
        }
        return getClass().getResource( "/com/inet/taskplanner/structure/taskplanner_512.png" );
    }

    @Override
    public boolean isInternal()
    {
        return false;
    }

    @Override
    public Permission getRequiredPermission()
    {
        return TaskPlanner.PERMISSION_TASKPLANNER;
    }

    @Override
    public boolean authenticationRequired()
    {
        return true;
    }

    @Override
    public String getColor()
    {
        return "#EAD91C";
    }

    @Override
    public boolean availableInRecovery()
    {
        return true;
    }

    @Override
    public String getFeatureLicenseKey()
    {
        return KEY_LICENCE;
    }
}
