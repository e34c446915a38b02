/*
 * Registers the task planner with maintenance under the id "taskplanner", giving its localized
 * name, the HTML page for its maintenance view and the help key.
 */
package com.inet.taskplanner.maintenance;

import com.inet.maintenance.api.MaintenanceExtension;
import com.inet.taskplanner.TaskPlannerServerPlugin;

public class TaskPlannerMaintenanceExtension implements MaintenanceExtension
{

    @Override
    public String getId()
    {
        return "taskplanner";
    }

    @Override
    public String getName()
    {
        return TaskPlannerServerPlugin.MSG.getMsg( "taskplannerModuleName" );
    }

    @Override
    public String getHtmlPage()
    {
        return "weblib/taskplanner_maintenance/taskplanner_maintenance.html";
    }

    @Override
    public String getHelpKey()
    {
        return "maintenance_taskplanner";
    }

}
