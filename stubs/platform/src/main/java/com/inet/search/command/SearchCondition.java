/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.search.command;

/**
 * A condition of a search: the value of a field (a search tag) compared with a value.
 */
public class SearchCondition {

    private final String field;

    private final SearchTermOperator operator;

    private final String value;

    public SearchCondition(String field, SearchCondition.SearchTermOperator operator, String value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public SearchTermOperator getOperator() {
        return operator;
    }

    public String getValue() {
        return value;
    }

    public enum SearchTermOperator {
        Equals, Unequals;
    }
}
