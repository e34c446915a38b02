/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.api.user;

import java.util.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.nio.charset.*;
import java.util.function.*;
import java.util.concurrent.*;
import java.lang.reflect.Type;
import java.lang.reflect.ParameterizedType;
import javax.net.ssl.*;
import java.security.cert.*;
import com.inet.id.GUID;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchID;

public abstract class UserManager {

    public static final GUID PRIVILEGED_ACCOUNT_ID = null;

    public static final GUID MASTER_ACCOUNT_ID = null;

    public static UserManager getInstance() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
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
