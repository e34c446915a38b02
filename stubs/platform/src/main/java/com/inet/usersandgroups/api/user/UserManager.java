/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.api.user;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import com.inet.id.GUID;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchID;

/**
 * The user accounts of the server; the stand-in's are those of FileUserManager.
 */
public abstract class UserManager {

    /**
     * The system account, which owns the system tasks; it cannot log in.
     */
    public static final GUID PRIVILEGED_ACCOUNT_ID = GUID.valueOf("00000000000000000000000000000002");

    /**
     * The administrator, whose name and password are settings.
     */
    public static final GUID MASTER_ACCOUNT_ID = GUID.valueOf("00000000000000000000000000000001");

    /**
     * @return the user store of the data folder the server runs on now
     */
    public static UserManager getInstance() {
        return FileUserManager.get();
    }

    public abstract UserAccount getCurrentUserAccount();

    public abstract GUID getCurrentUserAccountID();

    public abstract UserAccount getUserAccount(GUID id);

    public abstract void registerListener(UserEventListener listener);

    public abstract InputStream getBinaryData(GUID userId, BinaryDataKey key);

    public abstract void storeBinaryData(GUID userId, BinaryDataKey key, InputStream data, int length);

    public abstract void storeBinaryData(GUID userId, BinaryDataKey key, InputStream data);

    public abstract void deleteBinaryData(GUID userId, BinaryDataKey key);

    public abstract Iterator<GUID> getIteratorOverUserAccountIDs(BinaryDataKey key);

    public abstract void updateUserData(GUID userId, MutableUserData data);

    public abstract SearchResult<GUID> search(String term, List<SearchCondition> conditions, List<?> sortOrTags, int max, SearchID searchId);
}
