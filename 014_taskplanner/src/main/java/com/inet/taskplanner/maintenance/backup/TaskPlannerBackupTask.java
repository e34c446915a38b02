/*
 * Backs up and restores the task planner execution history as one zip file. execute packs the
 * "taskplanner/executionhistory" entry of the recovery-enabled persistence into
 * executionhistory.zip in the backup folder, and restore unpacks that zip back into the same
 * entry. While zipping, each progress callback stores a localized file-count message in taskDetail
 * and publishes it as this task's details. Restore is allowed only for backups from 8.3 up to the
 * running application's version.
 */
package com.inet.taskplanner.maintenance.backup;

import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupHelper;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.FileProgress;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ApplicationDescription;
import com.inet.shared.utils.Version;
import com.inet.taskplanner.TaskPlannerServerPlugin;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Backup task for the execution history.
 */
public class TaskPlannerBackupTask implements BackupTask
{

    /**
     * Latest detail message from the zip progress callback; it is written in execute and read in
     * updateTaskDetails.
     */
    private String taskDetail;

    @Override
    public String getKey()
    {
        // Also used as the key for this task's details in the backup content information.
        return "taskplanner.executionhistory";
    }

    @Override
    public String getTitle()
    {
        return TaskPlannerServerPlugin.MSG.getMsg( "backup.task.executionhistory.title" );
    }

    @Override
    public String getDescription()
    {
        return TaskPlannerServerPlugin.MSG.getMsg( "backup.task.executionhistory.description" );
    }

    @Override
    public URL getIconURL()
    {
        return TaskPlannerServerPlugin.class.getResource( "/com/inet/taskplanner/structure/taskplanner_48.png" );
    }

    @Override
    public void execute( Path backupFolder, BackupRunningStatus backupRunningStatus,
                         BackupContentInformation contentInformation, ProgressUpdater progressUpdater ) throws Throwable
    {
        BackupHelper backupHelper = new BackupHelper();
        PersistenceEntry historyFolder =
            Persistence.getRecoveryEnabledInstance().resolve( "taskplanner/executionhistory" );
        // The anonymous callback writes the field, so the detail always reflects the file count of
        // the most recent progress update.
        backupHelper.createZipFromFolderContent( historyFolder, backupFolder.resolve( "executionhistory.zip" ),
                                                 new FileProgress()
                                                 {
                                                     @Override
                                                     public void progressUpdate( int percentCompleted, int countFiles )
                                                     {
                                                         taskDetail = TaskPlannerServerPlugin.MSG
                                                             .getMsg( "backup.task.executionhistory.taskdetail",
                                                                      countFiles );
                                                         // The detail is stored before the percentage is
                                                         // passed on, so both updates come from the same
                                                         // callback.
                                                         updateTaskDetails( contentInformation );
                                                         progressUpdater.updateProgress( percentCompleted );
                                                     }
                                                 } );

        // Reports completion explicitly after zipping returns, whatever percentage the last
        // callback gave.
        progressUpdater.updateProgress( 100 );
    }

    @Override
    public void restore( Path backupFolder, BackupRunningStatus backupRunningStatus, ProgressUpdater progressUpdater,
                         @Nonnull Version version ) throws Throwable
    {
        BackupHelper backupHelper = new BackupHelper();
        PersistenceEntry historyFolder =
            Persistence.getRecoveryEnabledInstance().resolve( "taskplanner/executionhistory" );
        // Reads the zip name written by execute; the true flag and the callback go straight to the
        // helper, and the callback only forwards percentages, with no file-count detail.
        backupHelper.extractZipIntoFolder( backupFolder.resolve( "executionhistory.zip" ), historyFolder, true,
                                           new FileProgress()
                                           {

                                               @Override
                                               public void progressUpdate( int percentCompleted, int countFiles )
                                               {
                                                   progressUpdater.updateProgress( percentCompleted );
                                               }
                                           } );
        progressUpdater.updateProgress( 100 );
    }

    /**
     * Replaces this task's details with a list of at most one message; if taskDetail is null, an
     * empty list is stored.
     */
    private void updateTaskDetails( BackupContentInformation contentInformation )
    {
        List<String> details = new ArrayList<>();
        if( taskDetail != null )
        {
            details.add( taskDetail );
        }
        contentInformation.putTaskDetails( getKey(), details );
    }

    @Override
    public boolean isVersionSupportedForRestore( @Nonnull Version version )
    {
        // Both bounds must hold: a backup from 8.2 is rejected, and so is one from 9.0 when the
        // running application is 8.5; a backup from 8.5 restores on 8.5 or later.
        return version.isHigherOrEquals( new Version( "8.3" ) )
            && ApplicationDescription.get().getVersion().isHigherOrEquals( version );
    }

}
