/*
 * Defines three string configuration keys for GA4: tracking ID, tracking cookie name and cookie
 * domain. Each default is read once, when the class loads, from the JVM system property named like
 * the key. It falls back to an empty string if that property is unset.
 */
package com.inet.application.googleanalytics.structure;

import com.inet.config.ConfigKey;

public class GoogleAnalyticsConfigKeys
{

    /**
     * GA4 Tracking id
     */
    public static final ConfigKey GA4_TRACKING_ID = new ConfigKey( "googleanalytics.gtagId",
            System.getProperty( "googleanalytics.gtagId", "" ), String.class );

    /**
     * GA4 Cookie name for tracking
     */
    public static final ConfigKey GA4_TRACKING_COOKIE = new ConfigKey( "googleanalytics.gtagCookieName",
            System.getProperty( "googleanalytics.gtagCookieName", "" ), String.class );

    /**
     * GA4 Domain for the cookie
     */
    public static final ConfigKey GA4_TRACKING_COOKIE_DOMAIN = new ConfigKey( "googleanalytics.gtagCookieDomain",
            System.getProperty( "googleanalytics.gtagCookieDomain", "" ), String.class );

}
