/*
 * Registers the maintenance start job with the task planner under the key
 * "maintenance.mode.start". It supplies localized display text, an icon and a one-entry summary,
 * and builds each MaintenanceStartJob from a definition's condition alone. Validation of the job
 * and of its condition accepts every definition, and no results are declared. Whether the job is
 * offered depends on whether the hosting plugin was loaded when this class was initialized.
 */
package com.inet.taskplanner.maintenance.job;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The factory for {@link MaintenanceStartJob}.
 */
public class MaintenanceStartJobFactory extends JobFactory<MaintenanceStartJob>
{

    /**
     * Evaluated once at class initialization, so a hosting plugin loaded later does not change
     * which permission check isAvailable uses.
     */
    private static final boolean hostingLoaded = ServerPluginManager.getInstance().isPluginLoaded( "hosting" );

    /**
     * Creates a new instance.
     */
    public MaintenanceStartJobFactory()
    {
        super( "maintenance.mode.start" );
    }

    @Override
    public JobInfo getInformation( @Nullable GUID taskId )
    {
        // Repeats the key given to the constructor, and leaves both trailing lists empty because
        // createInstanceFrom reads nothing but the condition.
        return new JobInfo( "maintenance.mode.start", TaskPlannerServerPlugin.MSG_MAINTENANCE_CLIENT.getMsg( "maintenance.mode.start.displayName" ),
                            TaskPlannerServerPlugin.MSG_MAINTENANCE_CLIENT.getMsg( "maintenance.mode.start.description" ),
                            getClass().getResource( "maintenance_32.png" ), "maintenance.mode.start",
                            Collections.emptyList(), Collections.emptyList() );
    }

    @Override
    protected void validate( @Nonnull JobDefinition job, @Nullable GUID taskId ) throws ValidationException
    {
    }

    @Override
    public JobSummaryInfo getSummary( @Nonnull JobDefinition job )
    {
        List<SummaryEntry> parameters = new ArrayList<>();
        parameters.add( new SummaryEntry( TaskPlannerServerPlugin.MSG_MAINTENANCE_CLIENT.getMsg( "maintenance.mode.start.description.name" ),
                                          TaskPlannerServerPlugin.MSG_MAINTENANCE_CLIENT.getMsg( "maintenance.mode.start.description" ) ) );
        return new JobSummaryInfo( parameters, Collections.emptyList() );
    }

    @Override
    public boolean isAvailable()
    {
        // With hosting loaded, configuration access decides. Otherwise system permissions must be
        // enabled and the user must be an administrator, so with permissions disabled the job is
        // never offered.
        if( hostingLoaded )
        {
            return SystemPermissionChecker.checkHostingAccess( Permission.CONFIGURATION );
        }
        else
        {
            return SystemPermissionChecker.isSystemPermissionsEnabled() && SystemPermissionChecker.isAdministrator();
        }
    }

    @Override
    public List<ResultFlavor> getResultFlavors( JobDefinition definition )
    {
        return Arrays.asList( ResultFlavor.NONE );
    }

    /**
     * @param job the job
     * @return a new job
     */
    @Override
    protected MaintenanceStartJob createInstanceFrom( @Nonnull JobDefinition job )
    {
        // Only the condition is carried over from the definition, and a null condition is passed
        // on unchanged.
        return new MaintenanceStartJob( job.getCondition() );
    }

    @Override
    protected void validateCondition( @Nonnull JobDefinition conditionModel ) throws ValidationException
    {
    }
}
