/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.api;

public class FieldAndGroupTypeAssociation {

    public FieldAndGroupTypeAssociation(String groupType, String[] fieldKeys) {
    }
}
