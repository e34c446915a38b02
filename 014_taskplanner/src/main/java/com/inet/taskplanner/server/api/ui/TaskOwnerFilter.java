package com.inet.taskplanner.server.api.ui;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

/**
 * A call back to check a task owner during modification.
 */
@InternalApi
public interface TaskOwnerFilter {
    /**
     * Check the ownerId if task can be edited or access of the changed task ownerId is allowed and return <code>true</code>. If
     * the owner is invalid <code>false</code> should be returned or a {@link AccessDeniedException} thrown.
     * 
     * @param ownerId the ownerId of the task.
     * @return true if valid, else false.
     */
    boolean checkIsValidTaskOwner(GUID ownerId);
}
