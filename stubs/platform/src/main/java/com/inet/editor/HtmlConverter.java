/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML helper for e-mail bodies, which mail programs show without style sheets.
 */
public class HtmlConverter {

    private static final Pattern STYLE = Pattern.compile("<style[^>]*>(.*?)</style>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern RULE = Pattern.compile("([^{}]+)\\{([^{}]*)\\}");

    private static final Pattern TAG = Pattern.compile("<([a-zA-Z][a-zA-Z0-9]*)(\\s[^<>]*?)?(/?)>");

    private static final Pattern SIMPLE_SELECTOR = Pattern.compile("([a-zA-Z][a-zA-Z0-9]*)?(?:\\.([\\w-]+))?(?:#([\\w-]+))?");

    /**
     * Moves the rules of the style elements into the style attributes of the elements they select, and drops the style
     * elements. Selectors of a tag name, a class and an id (alone or together, e.g. "td.amount") are inlined, others
     * are dropped; a rule written later wins, and the element's own style wins over all rules. The flags and the last
     * argument are taken as the callers give them (false, false, true, null) and change nothing here.
     * @param html the HTML
     * @return the HTML with inline styles
     */
    public static String html2inlinedHtml(String html, boolean b1, boolean b2, boolean b3, Object extra) {
        List<String[]> rules = new ArrayList<>();
        Matcher style = STYLE.matcher(html);
        while (style.find()) {
            Matcher rule = RULE.matcher(style.group(1).replaceAll("(?s)/\\*.*?\\*/", ""));
            while (rule.find()) {
                for (String selector : rule.group(1).split(",")) {
                    rules.add(new String[] { selector.trim(), rule.group(2).trim() });
                }
            }
        }
        if (rules.isEmpty()) {
            return html;
        }
        html = STYLE.matcher(html).replaceAll("");
        StringBuilder result = new StringBuilder();
        Matcher tag = TAG.matcher(html);
        int last = 0;
        while (tag.find()) {
            String name = tag.group(1);
            String attributes = tag.group(2) == null ? "" : tag.group(2);
            StringBuilder css = new StringBuilder();
            for (String[] rule : rules) {
                if (selects(rule[0], name, attributes) && !rule[1].isEmpty()) {
                    css.append(rule[1]).append(rule[1].endsWith(";") ? "" : ";");
                }
            }
            result.append(html, last, tag.start());
            if (css.length() == 0) {
                result.append(tag.group());
            } else {
                String own = attribute(attributes, "style");
                if (own != null) {
                    css.append(own);
                    attributes = attributes.replaceFirst("(?i)\\sstyle\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+)", "");
                }
                result.append('<').append(name).append(attributes).append(" style=\"").append(css.toString().replace("\"", "'")).append('"').append(tag.group(3)).append('>');
            }
            last = tag.end();
        }
        return result.append(html, last, html.length()).toString();
    }

    private static boolean selects(String selector, String name, String attributes) {
        Matcher m = SIMPLE_SELECTOR.matcher(selector);
        if (selector.isEmpty() || !m.matches()) {
            return false;
        }
        if (m.group(1) != null && !m.group(1).equalsIgnoreCase(name)) {
            return false;
        }
        if (m.group(2) != null) {
            String classes = attribute(attributes, "class");
            if (classes == null || !(" " + classes.trim() + " ").contains(" " + m.group(2) + " ")) {
                return false;
            }
        }
        return m.group(3) == null || m.group(3).equals(attribute(attributes, "id"));
    }

    private static String attribute(String attributes, String name) {
        Matcher m = Pattern.compile("(?i)\\s" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))").matcher(attributes);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3)) : null;
    }
}
