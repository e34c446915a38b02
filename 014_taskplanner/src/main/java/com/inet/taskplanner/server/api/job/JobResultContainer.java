package com.inet.taskplanner.server.api.job;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A Container for job Results
 */
@PublicApi
public abstract class JobResultContainer {

    /**
     * Defaults to true, so a container that never passes through Job.execute() counts as
     * processable.
     */
    private boolean areResultsProcessable = true;

    /**
     * Returns whether the results should be processed further (i.e. execute the related ResultActions). This will be
     * determined by evaluating the condition of the {@link JobDefinition} of the {@link Job} that created this
     * container.
     *
     * @return true if the results of the job are processable, false otherwise
     */
    public boolean areResultsProcessable() {
        // For containers returned by Job.execute(), this reflects the job's condition, or true if
        // the job has none.
        return areResultsProcessable;
    }

    /**
     * Set whether the results should be processed further (i.e. execute the related ResultActions) or not
     *
     * @param areResultsProcessable true if ResultActions for the results of the job should be executed , false
     *        otherwise
     */
    public void setAreResultsProcessable( boolean areResultsProcessable ) {
        // Job.execute() calls this after run() returns, so a value set from inside run() is
        // replaced by the condition result.
        this.areResultsProcessable = areResultsProcessable;
    }

    /**
     * Returns the types of data this ResultContainer provides.
     *
     * @return a list of {@link ResultFlavor} flavors. 
     */
    @Nonnull
    public abstract List<ResultFlavor> getFlavors();

    /**
     * Returns the results for a flavor that should be handled by ResultActions
     *
     * @param flavor - a flavor selected from the list provided of {@link #getFlavors()}.
     * @return a list of {@link Result} objects or an empty list if the flavor does not exist in the container
     */
    @Nonnull
    public abstract <T extends Result> List<T> getResults( @Nonnull ResultFlavor flavor );

    /**
     * Get the meta properties of this container. This is mainly used to publish additional properties to
     * the properties used for execution.
     * @return the properties of this container
     */
    @Nonnull
    public abstract Map<String, String> getMetaProperties();

    /**
     * Cleans up any resources driven by this container. For example, it is possible this method deletes all uploaded or
     * temporarily stored files.
     */
    public abstract void cleanup();

}
