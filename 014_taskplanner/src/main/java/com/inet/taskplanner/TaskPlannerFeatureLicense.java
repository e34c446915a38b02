/*
 * Reports the feature license key and localized display name of the task planner, both taken from
 * the module and plugin messages.
 */
package com.inet.taskplanner;

import com.inet.plugin.FeatureLicenseInformation;

import javax.annotation.Nonnull;

/**
 * TaskPlanner feature license information
 */
public class TaskPlannerFeatureLicense implements FeatureLicenseInformation
{
    @Override
    public @Nonnull String getFeature()
    {
        return TaskPlannerModule.KEY_LICENCE;
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return TaskPlannerServerPlugin.MSG.getMsg( "plugin.id" );
    }

}
