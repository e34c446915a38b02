/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.api.ui.fields;

import com.inet.mail.api.EmailAddressUtils;

import jakarta.mail.internet.InternetAddress;

/**
 * Gives the helper for e-mail addresses that users enter.
 */
public class EmailAddressHelper {

    /**
     * @return an EmailAddressUtils that parses an address like "Name &lt;name@host&gt;" strictly
     */
    public static Object get() {
        return (EmailAddressUtils)(address, extra) -> new InternetAddress(address, true);
    }
}
