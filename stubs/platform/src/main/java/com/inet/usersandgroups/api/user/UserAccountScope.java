/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.api.user;

import java.io.Closeable;

import com.inet.id.GUID;

/**
 * Makes an account the current one of this thread until closed; closing brings back the account current before.
 */
public class UserAccountScope implements Closeable {

    static final ThreadLocal<GUID> CURRENT = new ThreadLocal<>();

    private final GUID previous = CURRENT.get();

    private UserAccountScope(GUID userAccountId) {
        CURRENT.set(userAccountId);
    }

    public static UserAccountScope create(GUID userAccountId) {
        return new UserAccountScope(userAccountId);
    }

    public static UserAccountScope createPrivileged() {
        return create(UserManager.PRIVILEGED_ACCOUNT_ID);
    }

    @Override
    public void close() {
        CURRENT.set(previous);
    }
}
