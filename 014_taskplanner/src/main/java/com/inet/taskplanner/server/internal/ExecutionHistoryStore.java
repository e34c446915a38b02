package com.inet.taskplanner.server.internal;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.taskplanner.TaskPlannerServerPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Keeps the execution history of each task as JSON in the persistence folder "taskplanner/executionhistory", one
 * entry per task ID.
 */
class ExecutionHistoryStore
{

    private static PersistenceEntry getEntry(GUID taskID)
    {
        return Persistence.getInstance().resolve("taskplanner/executionhistory/" + taskID);
    }

    /**
     * @param taskID the task
     * @return the stored history of the task, an empty one if there is none
     */
    @Nonnull
    synchronized ExecutionHistoryImpl getHistory(GUID taskID)
    {
        try (InputStream in = getEntry(taskID).getInputStream())
        {
            if (in != null)
            {
                ExecutionHistoryImpl history = new Json().fromJson(in, ExecutionHistoryImpl.class);
                if (history != null)
                    return history;
            }
        }
        catch (IOException | RuntimeException ex)
        {
            TaskPlannerServerPlugin.LOGGER.error(ex);
        }
        return new ExecutionHistoryImpl();
    }

    /**
     * @param taskID the task
     * @param history the history to store for the task
     */
    synchronized void saveHistory(GUID taskID, ExecutionHistoryImpl history)
    {
        try (Writer writer = new OutputStreamWriter(getEntry(taskID).getOutputStream(), StandardCharsets.UTF_8))
        {
            new Json().toJson(history, writer);
        }
        catch (IOException ex)
        {
            TaskPlannerServerPlugin.LOGGER.error(ex);
        }
    }

    /**
     * @param taskID the task whose history is removed
     */
    synchronized void removeHistory(GUID taskID)
    {
        try
        {
            getEntry(taskID).delete();
        }
        catch (IOException ex)
        {
            TaskPlannerServerPlugin.LOGGER.error(ex);
        }
    }

    /**
     * @param userAccountId the user whose tasks lose their history
     */
    void clearHistory(GUID userAccountId)
    {
        for (GUID taskID : TaskManagerImpl.getInstance().getUserTaskIDs(userAccountId))
            removeHistory(taskID);
    }
}
