/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.lib.util;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for SQL that users enter.
 */
public class SqlFunctions {

    private static final Set<String> CHANGING = Set.of("INSERT", "UPDATE", "DELETE", "MERGE", "UPSERT", "CREATE", "ALTER", "DROP",
                    "TRUNCATE", "RENAME", "GRANT", "REVOKE", "EXEC", "EXECUTE", "CALL", "SHUTDOWN", "COPY");

    /**
     * @return true if the SQL, outside its quoted texts and comments, names a statement that changes data, structure
     *         or rights, or holds a second statement after a semicolon
     */
    public static boolean isRedFlagSQL(String sql) {
        String code = sql.replaceAll("'([^']|'')*'|\"[^\"]*\"|--[^\\n]*|/\\*(?s:.*?)\\*/", " ");
        if (code.replaceFirst(";\\s*$", "").contains(";")) {
            return true;
        }
        Matcher words = Pattern.compile("\\w+").matcher(code);
        while (words.find()) {
            if (CHANGING.contains(words.group().toUpperCase())) {
                return true;
            }
        }
        return false;
    }
}
