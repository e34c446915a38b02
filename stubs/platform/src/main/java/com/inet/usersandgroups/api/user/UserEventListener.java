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

public interface UserEventListener {

    void userAccountCreated(UserAccount account);

    default void userAccountBeforeUpdate(UserAccount before) {
    }

    void userAccountUpdated(UserAccount before, UserAccount after);

    void userAccountDeactivated(UserAccount account);

    void userAccountReactivated(UserAccount account);

    void userAccountBeforeDeleted(UserAccount account);

    void userAccountDeleted(UserAccount account);
}
