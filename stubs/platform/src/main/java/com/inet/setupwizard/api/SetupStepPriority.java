/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.setupwizard.api;

/**
 * The place of a setup step in the order of the steps: a lower priority runs first.
 */
public class SetupStepPriority implements Comparable<SetupStepPriority> {

    private final int priority;

    public SetupStepPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int compareTo(SetupStepPriority other) {
        return Integer.compare(priority, other.priority);
    }
}
