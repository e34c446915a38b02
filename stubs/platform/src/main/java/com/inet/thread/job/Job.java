/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.thread.job;

import com.inet.thread.RunnableSession;

public interface Job<T> {

    void terminate(TerminatedBy terminatedBy);

    long swapSize();

    long objectHandles();

    String name();

    long memorySize();

    RunnableSession getSession();

    int estimatedMemory();

    String jobType();
}
