/*
 * Offers three Google Analytics configuration keys to the configuration structure, each paired
 * with a label looked up for the requested locale.
 */
package com.inet.application.googleanalytics.structure;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.ConfigStructureProvider;

/**
 * Offers the keys of {@link GoogleAnalyticsConfigKeys} in the configuration, each with its label.
 */
public class GoogleAnalyticsStructureProvider implements ConfigStructureProvider
{

    /**
     * Labels are found in this bundle under the configuration key itself, so each key needs an
     * entry of the same name.
     */
    private static final I18nMessages MSG = new I18nMessages( "com.inet.application.googleanalytics.structure.i18n.ConfigStructure",
            GoogleAnalyticsStructureProvider.class );

    @Override
    public List<LocalizedKey> getConfigKeys( Locale locale )
    {
        // Arrays.asList gives a fixed-size list, so callers cannot add keys to it or remove keys
        // from it.
        return Arrays.asList( label( GoogleAnalyticsConfigKeys.GA4_TRACKING_ID, locale ), //
                label( GoogleAnalyticsConfigKeys.GA4_TRACKING_COOKIE, locale ), //
                label( GoogleAnalyticsConfigKeys.GA4_TRACKING_COOKIE_DOMAIN, locale ) );
    }

    private static LocalizedKey label( ConfigKey key, Locale locale )
    {
        // The raw key string serves both as the key of the LocalizedKey and as the name for the
        // message lookup.
        return new LocalizedKey( key.getKey(), MSG.getMsg( locale, key.getKey() ) );
    }
}
