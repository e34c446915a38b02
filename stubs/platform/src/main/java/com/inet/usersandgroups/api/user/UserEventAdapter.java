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

/**
 * A listener to user events that does nothing on any of them.
 */
public class UserEventAdapter implements UserEventListener {

    public void userAccountCreated(UserAccount account) {
    }

    public void userAccountUpdated(UserAccount before, UserAccount after) {
    }

    public void userAccountDeactivated(UserAccount account) {
    }

    public void userAccountReactivated(UserAccount account) {
    }

    public void userAccountBeforeDeleted(UserAccount account) {
    }

    public void userAccountDeleted(UserAccount account) {
    }
}
