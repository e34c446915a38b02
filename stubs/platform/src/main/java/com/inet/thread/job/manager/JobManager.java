/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.thread.job.manager;

import java.util.concurrent.CompletableFuture;

import com.inet.thread.SessionJobManager;
import com.inet.thread.job.Job;

/**
 * Runs jobs in the background.
 */
public abstract class JobManager {

    private static final JobManager INSTANCE = new SessionJobManager();

    public static JobManager instance() {
        return INSTANCE;
    }

    /**
     * @param job the job; it is run through its Callable
     * @return the future of the job's result; cancelling it terminates the job
     */
    public abstract <T> CompletableFuture<T> submitJob(Job<T> job);
}
