/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.config.structure.provider;

import java.util.List;
import java.util.Locale;

import com.inet.config.structure.model.LocalizedKey;

/**
 * Offers keys of the configuration to the configuration page, each with its label.
 */
public interface ConfigStructureProvider {

    /**
     * @param locale the language of the labels
     * @return the keys this provider offers, with their labels, in the order they are shown
     */
    List<LocalizedKey> getConfigKeys(Locale locale);
}
