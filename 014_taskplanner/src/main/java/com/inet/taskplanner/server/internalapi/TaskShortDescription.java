package com.inet.taskplanner.server.internalapi;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.internal.InternalTask;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;

/**
 * Short-description of a task.
 */
@JsonData
@InternalApi
public class TaskShortDescription {

    /**
     * The task GUID in string form, as produced by from().
     */
    private String id;
    private String name;
    /**
     * May be null when the task has no description.
     */
    private String description;
    /**
     * Display name looked up when this object was built; it does not follow later renames.
     */
    private String owner;
    private GUID ownerId;

    /**
     * For JSON deserialization
     */
    private TaskShortDescription() {
    }

    /**
     * Create a TaskDescription
     * 
     * @param id - taskid, unique in system
     * @param name - displayname of the task
     * @param description - a description of what this task is good at, use <code>null</code> if no description available yet.
     * @param owner - the display name of the owner (not the GUID)
     * @param ownerId - the GUID of the owner
     */
    public TaskShortDescription(String id, String name, String description, String owner, GUID ownerId) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.owner = owner;
        this.ownerId = ownerId;
    }

    /**
     * Creates a short description from an internal task.
     * 
     * @param internalTask the task to describe
     * @return an new short description of the given {@link InternalTask}.
     */
    public static TaskShortDescription from(@Nonnull InternalTask internalTask) {
        TaskDefinition model = internalTask.getModel();
        // The owner's display name is read from the user manager once, at creation time.
        UserAccount userAccount = UserManager.getInstance().getUserAccount(internalTask.getOwnerId());
        String ownerName = userAccount.getDisplayName();
        return new TaskShortDescription(internalTask.getTaskID().toString(), model.getName(), internalTask.getModel().getDescription(), ownerName,
                internalTask.getOwnerId());

    }

    /**
     * @return the id/uuid of the task
     */
    public String getId() {
        return id;
    }

    /**
     * @return the name of the task
     */
    public String getName() {
        return name;
    }

    /**
     * @return a description of what the task is doing
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the owner id of the task
     */
    public GUID getOwnerId() {
        return ownerId;
    }

    /**
     * get the owner name.
     * 
     * @return the display name of the owner of the task
     */
    public String getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return "TaskShortDescription [id=" + id + ", name=" + name + ", description=" + description + ", owner=" + ownerId + "]";
    }
}
