package com.inet.application.googleanalytics;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.inet.application.googleanalytics.structure.GoogleAnalyticsConfigKeys;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

/**
 * The runtime data of googleanalytics.js: the tracking id, cookie name and cookie domain of the current
 * configuration, read anew for each request of the combined script.
 */
public class GoogleAnalyticsRuntimeData implements Supplier<Map<String, String>>
{

    @Override
    public Map<String, String> get()
    {
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        Map<String, String> data = new HashMap<>();
        data.put( "gtagId", configuration.get( GoogleAnalyticsConfigKeys.GA4_TRACKING_ID ) );
        data.put( "gtagCookieName", configuration.get( GoogleAnalyticsConfigKeys.GA4_TRACKING_COOKIE ) );
        data.put( "gtagCookieDomain", configuration.get( GoogleAnalyticsConfigKeys.GA4_TRACKING_COOKIE_DOMAIN ) );
        return data;
    }
}
