/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.thread.job;

public interface TerminatedBy {

    String getUsername();

    TerminatedBy.Type getType();

    public enum Type {
        USER, SYSTEM;
    }
}
