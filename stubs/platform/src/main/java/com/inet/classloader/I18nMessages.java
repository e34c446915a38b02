/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.inet.http.servlet.ClientLocale;

/**
 * Messages of a resource bundle, loaded through the class loader of the given class, for the locale of the current
 * thread (the client's, English by default). With arguments, a message is formatted with MessageFormat.
 */
public class I18nMessages {

    private static final ResourceBundle.Control CONTROL = ResourceBundle.Control.getNoFallbackControl( ResourceBundle.Control.FORMAT_DEFAULT );

    private final String bundleName;

    private final ClassLoader loader;

    public I18nMessages(String bundleName, Class<?> loaderClass) {
        this.bundleName = bundleName;
        this.loader = loaderClass.getClassLoader();
    }

    public String getMsg(String key, Object... args) {
        return getMsg( ClientLocale.getThreadLocale(), key, args );
    }

    public String getMsg(Locale locale, String key, Object... args) {
        String msg;
        try {
            msg = getBundle( locale ).getString( key );
        } catch( MissingResourceException e ) {
            return key;
        }
        return args == null || args.length == 0 ? msg : new MessageFormat( msg, locale ).format( args );
    }

    /**
     * @param locale the locale
     * @return the bundle for the locale, falling back to the base bundle (English)
     */
    public ResourceBundle getBundle( Locale locale ) {
        return ResourceBundle.getBundle( bundleName, locale, loader, CONTROL );
    }
}
