/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.mail.api;

/**
 * Parses e-mail addresses that users enter.
 */
public interface EmailAddressUtils {

    /**
     * @param address an address like "Name &lt;name@host&gt;"
     * @param extra null
     * @return the address
     * @throws jakarta.mail.internet.AddressException if it is no valid address
     */
    jakarta.mail.internet.InternetAddress getEmailAddress(String address, Object extra) throws jakarta.mail.internet.AddressException;
}
