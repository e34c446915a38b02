/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.help.api;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import com.inet.plugin.help.HelpAdminBackdoor;

/**
 * Gives the content of a help page with its relative links pointed at the server's help.
 */
public class HelpPageContentPatcher {

    private final HelpAdminBackdoor backdoor;

    public HelpPageContentPatcher(HelpAdminBackdoor backdoor) {
        this.backdoor = backdoor;
    }

    /**
     * @param locale the language of the page; the page of no language serves where there is none for it
     * @param key the key of the page: the resource help/&lt;language&gt;/&lt;key&gt;.html or help/&lt;key&gt;.html
     * @param flag passed false by the callers, changes nothing here
     * @param baseUrl the address of the server; relative links of the page are made to point below &lt;baseUrl&gt;/help/
     * @return the patched HTML, null if there is no such page
     * @throws Exception if the page cannot be read
     */
    public String getPatchedHelpPageContent(Locale locale, String key, boolean flag, String baseUrl) throws Exception {
        ClassLoader loader = backdoor != null ? backdoor.getClass().getClassLoader() : HelpPageContentPatcher.class.getClassLoader();
        URL page = locale == null ? null : loader.getResource("help/" + locale.getLanguage() + "/" + key + ".html");
        if (page == null) {
            page = loader.getResource("help/" + key + ".html");
        }
        if (page == null) {
            return null;
        }
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return html.replaceAll("(?i)(\\s(?:href|src)\\s*=\\s*[\"'])(?![a-z][a-z0-9+.-]*:|#|/)", "$1" + java.util.regex.Matcher.quoteReplacement(baseUrl + "/help/"));
    }
}
