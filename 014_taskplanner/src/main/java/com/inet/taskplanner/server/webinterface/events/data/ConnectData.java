package com.inet.taskplanner.server.webinterface.events.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.taskplanner.server.webinterface.data.AvailableSettingsDescription;
import com.inet.taskplanner.server.webinterface.data.TaskDescription;
import com.inet.taskplanner.server.webinterface.data.TaskTemplateDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * data of the connect event.
 */
@JsonData
public class ConnectData {

    /**
     * Both permission flags are sent as given; this class does not check them.
     */
    private boolean admin;

    private boolean hasConfigurationPermission;

    /**
     * The lists below are stored as passed, by reference, and serialized as they are at send time.
     */
    private List<TaskDescription> tasks;

    private List<TaskTemplateDescription> taskTemplates;

    private List<AvailableSettingsDescription> availableTrigger;

    private List<AvailableSettingsDescription> availableJobs;

    private List<AvailableSettingsDescription> availableResultHandler;

    private List<AvailableSettingsDescription> availableSeries;

    private List<LocalizedKey> executionQualifications;

    private HashMap<String, String> viewOptions;

    private List<LocalizedKey> flavors;

    /**
     * No-argument constructor, kept private; events are built through the public constructor.
     */
    private ConnectData() {
    }

    /**
     * create data object for the connect event of the taskplanner web interface.
     * 
     * @param admin administrative permission
     * @param hasConfigurationPermission configuration permission
     * @param tasks current list of tasks
     * @param trigger list of trigger
     * @param jobs list of jobs
     * @param resultActions list of result actions
     * @param series list of reoccurring series
     * @param executionQualifications list of qualifications for executions
     * @param viewOptions all view options for the current user
     * @param flavors all available flavors
     */
    public ConnectData(boolean admin, boolean hasConfigurationPermission, List<TaskDescription> tasks, // NOSONAR
            List<AvailableSettingsDescription> trigger, List<AvailableSettingsDescription> jobs,
            List<AvailableSettingsDescription> resultActions, List<AvailableSettingsDescription> series,
            List<LocalizedKey> executionQualifications, HashMap<String, String> viewOptions,
            List<LocalizedKey> flavors) {
        this.admin = admin;
        this.hasConfigurationPermission = hasConfigurationPermission;
        this.tasks = tasks;
        this.availableTrigger = trigger;
        this.availableJobs = jobs;
        this.availableResultHandler = resultActions;
        this.availableSeries = series;
        this.executionQualifications = executionQualifications;
        this.viewOptions = viewOptions;
        this.flavors = flavors;
        // Templates are not a constructor argument; the list starts empty so addTaskTemplate can
        // always append.
        this.taskTemplates = new ArrayList<>();
    }

    /**
     * Adds a task template.
     *
     * @param template the task template to add
     */
    public void addTaskTemplate(TaskTemplateDescription template) {
        // Appends in call order; neither duplicates nor null are filtered.
        taskTemplates.add(template);
    }
}
