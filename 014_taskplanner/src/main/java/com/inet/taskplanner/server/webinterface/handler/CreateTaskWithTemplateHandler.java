/*
 * Creates a new task from a registered task template. The template is picked by key from those the
 * plugin manager provides, and its task definition is copied. Every trigger, job, result action
 * and series property that the template marks for localization is replaced by its label in the
 * client's locale. The user's name, description and group are then applied, and the task is
 * stored. Finally the current user's group cache entry is dropped, and a short description of the
 * new task is returned.
 */
package com.inet.taskplanner.server.webinterface.handler;

import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.webinterface.data.CreateTaskWithTemplateRequest;
import com.inet.taskplanner.server.webinterface.data.CreateTaskWithTemplateResponse;
import com.inet.taskplanner.server.webinterface.data.TaskDescription;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Create a task from a task template.
 */
public class CreateTaskWithTemplateHandler
        extends TaskPlannerServiceMethod<CreateTaskWithTemplateRequest, CreateTaskWithTemplateResponse> {

    @Override
    public CreateTaskWithTemplateResponse handle(TaskPlannerForUsers taskPlanner, CreateTaskWithTemplateRequest input)
            throws ClientMessageException {
        @SuppressWarnings("rawtypes")
        List<TaskTemplateDefinition> templates = ServerPluginManager.getInstance()
                .get(TaskTemplateDefinition.class);
        String key = input.getKey();
        // The first template whose key equals the requested key wins. A null or unknown key
        // matches none and fails with IllegalArgumentException, before the name is even checked.
        TaskTemplateDefinition matchingTemplate = templates.stream()
                .filter(template -> template.getKey().equals(key))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown task template '" + key + "'"));
        // All changes below are made to the result of copyTaskModel, not to the definition object
        // held by the template.
        TaskDefinition taskDefinition = matchingTemplate.getTaskDefinition().copyTaskModel();
        // A name made only of blanks counts as missing: for example, "  " trims to "" and is
        // rejected with a localized client message.
        if (input.getName() == null || input.getName().trim().isEmpty()) {
            throw new ClientMessageException(TaskPlannerServerPlugin.MSG.getMsg("taskplanner.error.savetask.noname"));
        }
        
        // localize the properties of all task elements
        Consumer<Map.Entry<String, String>> localize = entry -> {
            if (matchingTemplate.needsLocalization(entry.getKey())) {
                // The current property value serves as the label key, and setValue writes the
                // translated text back into the entry so the stored task carries it.
                entry.setValue(matchingTemplate.getLabel(entry.getValue(), ClientLocale.getThreadLocale()));
            }
        }; 
        taskDefinition.getTriggers().forEach(trigger -> trigger.getProperties().entrySet().stream().forEach(localize));
        taskDefinition.getJobs().forEach(job -> job.getProperties().entrySet().stream().forEach(localize));
        taskDefinition.getResultActions().forEach(result -> result.getProperties().entrySet().stream().forEach(localize));
        SeriesDefinition serie = taskDefinition.getSeries();
        // A task definition may have no series, so the series properties are localized only when
        // one is present.
        if (serie != null) {
            serie.getProperties().entrySet().stream().forEach(localize);
        }
        
        // Name, description and group are set after localization, so the user's own input is never
        // passed through getLabel.
        taskDefinition.setName(input.getName());
        taskDefinition.setDescription(input.getDescription());
        taskDefinition.setGroup(input.getGroup());

        GUID taskid = taskPlanner.addTask(taskDefinition);
        
        // invalidate the group cache of the current user
        GUID userID = UserManager.getInstance().getCurrentUserAccount().getID();
        // Removing the entry makes the next groups request reload, so a group used only by the new
        // task appears at once instead of after the cache timeout.
        TaskGroupCache.getInstance().invalidate(userID);
        
        // The response is built from the request values and the new id; nothing is read back from
        // the stored task.
        TaskDescription description = new TaskDescription(taskid.toString(), input.getName(), input.getDescription());
        description.setGroup(input.getGroup());
        return new CreateTaskWithTemplateResponse(description);
    }

    @Override
    public String getMethodName() {
        return "taskplanner.createtaskwithtemplate";
    }

}
