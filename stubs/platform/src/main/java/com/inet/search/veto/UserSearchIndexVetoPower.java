/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.search.veto;

import com.inet.plugin.veto.VetoType;

/**
 * The startup veto held while the user search index is built.
 */
public class UserSearchIndexVetoPower {

    public static final VetoType TYPE = new VetoType();
}
