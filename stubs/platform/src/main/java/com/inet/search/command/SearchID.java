/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.search.command;

/**
 * Names a search, so that a search engine may keep its result for the next page; equal by the name.
 */
public class SearchID {

    private final String id;

    public SearchID(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SearchID && ((SearchID)obj).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
