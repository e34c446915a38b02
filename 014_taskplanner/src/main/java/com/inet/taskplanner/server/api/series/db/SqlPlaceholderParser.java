package com.inet.taskplanner.server.api.series.db;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Resolves {placeholder} tokens in SQL into bound JDBC parameters. A single quoted literal that
 * consists only of a placeholder such as '{name}' is bound as a string; other text inside literals,
 * quoted identifiers, comments and ODBC escapes is left untouched.
 */
class SqlPlaceholderParser {

    /**
     * Letters, digits, underscore, dot, space and hyphen. {order id} is a name; {a,b} is not and
     * stays text.
     */
    private static final Pattern  IDENTIFIER_PATTERN  = Pattern.compile("[\\p{L}\\p{N}_. -]+");

    /**
     * parameters and stringFlags run in parallel: entry i binds JDBC parameter i+1.
     */
    static final class ParsedSql {

        final String        sql;
        final List<String>  parameters;
        final List<Boolean> stringFlags;

        ParsedSql(String sql, List<String> parameters, List<Boolean> stringFlags) {
            this.sql = sql;
            this.parameters = parameters;
            this.stringFlags = stringFlags;
        }
    }

    /**
     * Only names that are keys of triggerProperties become '?'. Any other {name} stays in the SQL
     * as written.
     */
    static ParsedSql parse(String sql, Map<String, String> triggerProperties) {
        return parseSql(sql, triggerProperties, null);
    }

    /**
     * With an empty map nothing is replaced, only recorded. Each found name maps to null, so the
     * result also serves as trigger properties that bind NULL.
     */
    static Map<String, String> collectPlaceholderNames(String sql) {
        Map<String, String> names = new HashMap<>();
        parseSql(sql, Collections.emptyMap(), names);
        return names;
    }

    static void bindParameters(PreparedStatement statement,
            List<String> parameters,
            List<Boolean> stringFlags) throws SQLException {
        ParameterMetaData metaData = null;
        try {
            // With null metadata every outside placeholder binds as VARCHAR.
            metaData = statement.getParameterMetaData();
        } catch (SQLException | AbstractMethodError | UnsupportedOperationException e) {
            // optional ParameterMetaData is not supported by all drivers: fall back to VARCHAR inference below
        }
        for (int i = 0; i < parameters.size(); i++) {
            int index = i + 1;
            // A missing or too short flag list treats the parameter as an outside placeholder.
            boolean stringPlaceholder = stringFlags != null && i < stringFlags.size() && Boolean.TRUE.equals(stringFlags.get(i));
            if (stringPlaceholder) {
                // A placeholder written as a quoted literal replaced the whole literal, so its value is bound as a string.
                String value = parameters.get(i);
                if (value == null) {
                    statement.setNull(index, Types.VARCHAR);
                } else {
                    statement.setString(index, value);
                }
                continue;
            }
            int parameterType = getParameterSqlType(metaData, index);
            String value = parameters.get(i);
            if (value == null) {
                statement.setNull(index, parameterType);
            } else if (parameterType == Types.VARCHAR) {
                statement.setString(index, value);
            } else {
                // The driver converts the text to the parameter type, for example "42" for an
                // INTEGER parameter.
                statement.setObject(index, value, parameterType);
            }
        }
    }

    private static int getParameterSqlType(ParameterMetaData metaData, int index) {
        if (metaData != null) {
            try {
                int parameterType = metaData.getParameterType(index);
                // A reported NULL type gives no usable target type, so VARCHAR is used.
                return parameterType == Types.NULL ? Types.VARCHAR : parameterType;
            } catch (SQLException | AbstractMethodError | UnsupportedOperationException e) {
                // optional ParameterMetaData is not supported by all drivers: fall back to VARCHAR inference
            }
        }
        return Types.VARCHAR;
    }

    private static ParsedSql parseSql(String sql,
            Map<String, String> triggerProperties,
            Map<String, String> discoveredPlaceholders) {
        if (sql == null) {
            // The SQL stays null here. DbSeries never passes null because it turns a null SQL into
            // "".
            return new ParsedSql(null, Collections.emptyList(), Collections.emptyList());
        }
        StringBuilder out = new StringBuilder(sql.length());
        List<String> params = new ArrayList<>();
        List<Boolean> stringFlags = new ArrayList<>();
        int i = 0;
        // Order matters: string literals come first, then identifiers, comments, dollar strings
        // and ODBC escapes, and only then bare braces. A brace inside any of those is never a
        // placeholder.
        while (i < sql.length()) {
            char ch = sql.charAt(i);
            LiteralStart literalStart = matchQuoteStart(sql, i);
            if (literalStart != null) {
                int end = findLiteralEnd(sql, literalStart.position);
                if (end < 0) {
                    // An unclosed literal is copied unchanged up to the end.
                    out.append(sql, i, sql.length());
                    break;
                }
                // Only a literal that consists of a single {name} is a placeholder; other quoted text stays as written.
                String maybeName = unwrapName(sql.substring(literalStart.position + 1, end - 1));
                boolean placeholderOnlyLiteral = maybeName != null;
                if (placeholderOnlyLiteral) {
                    recordPlaceholder(discoveredPlaceholders, maybeName);
                }
                if (placeholderOnlyLiteral && triggerProperties != null && triggerProperties.containsKey(maybeName)) {
                    out.append('?');
                    params.add(triggerProperties.get(maybeName));
                    // Flag as a quoted string so bindParameters binds it as {@code VARCHAR},
                    // never as a number even when the value is numeric.
                    stringFlags.add(Boolean.TRUE);
                } else {
                    out.append(sql, i, end);
                }
                i = end;
                continue;
            }
            int literalEnd = skipQuotedSegment(sql, i);
            if (literalEnd > i) {
                out.append(sql, i, literalEnd);
                i = literalEnd;
                continue;
            }
            if (ch == '{') {
                int endBrace = sql.indexOf('}', i + 1);
                // Needs at least one char between the braces, so "{}" is copied as text.
                if (endBrace > i + 1) {
                    String name = validName(sql.substring(i + 1, endBrace));
                    if (name == null) {
                        // Only the brace is emitted; the text after it is scanned again.
                        out.append(ch);
                        i++;
                        continue;
                    }
                    recordPlaceholder(discoveredPlaceholders, name);
                    // A valid name without a trigger value falls through and is copied char by
                    // char. WHERE id = {id} with id=7 becomes WHERE id = ?, bound by the
                    // parameter's SQL type.
                    if (triggerProperties != null && triggerProperties.containsKey(name)) {
                        out.append('?');
                        params.add(triggerProperties.get(name));
                        // an outside placeholder has no quotes around it, so it binds by the SQL type of the parameter.
                        stringFlags.add(Boolean.FALSE);
                        i = endBrace + 1;
                        continue;
                    }
                }
            }
            out.append(ch);
            i++;
        }
        return new ParsedSql(out.toString(), params, stringFlags);
    }

    private static void recordPlaceholder(Map<String, String> discoveredPlaceholders, String name) {
        if (discoveredPlaceholders != null) {
            discoveredPlaceholders.put(name, null);
        }
    }


    /**
     * Returns the index after the closing quote, or -1 when there is none. Both a backslash and a
     * doubled quote escape; 'it''s' starting at 0 returns 7.
     */
    private static int findLiteralEnd(String sql, int quoteStart) {
        int i = quoteStart + 1;
        while (i < sql.length()) {
            char ch = sql.charAt(i);
            if (ch == '\\' && i + 1 < sql.length()) {
                // a backslash escapes the next char
                i++;
            } else if (ch == '\'') {
                if (i + 1 < sql.length() && sql.charAt(i + 1) == '\'') {
                    // '' is the standard way to write a quote inside a literal.
                    i++;
                } else {
                    return i + 1;
                }
            }
            i++;
        }
        return -1;
    }

    private static String validName(String name) {
        if (!IDENTIFIER_PATTERN.matcher(name).matches()) {
            return null;
        }
        return name;
    }

    private static String unwrapName(String token) {
        // Needs at least one char between braces that are the first and last chars, so ' {x}' with
        // a space is no placeholder.
        if (token.length() < 3 || token.charAt(0) != '{' || token.charAt(token.length() - 1) != '}') {
            return null;
        }
        return validName(token.substring(1, token.length() - 1));
    }

    /**
     * Returns the index of the opening quote, which lies after any prefix, or null when no literal
     * starts at i.
     */
    private static LiteralStart matchQuoteStart(String sql, int i) {
        char ch = sql.charAt(i);

        if (ch == '\'') {
            // a plain string literal
            return new LiteralStart(i);
        }
        if ((ch == 'N' || ch == 'n' || ch == 'E' || ch == 'e' || ch == 'X' || ch == 'x') && i + 1 < sql.length() && sql.charAt(i + 1) == '\''
                && (i == 0 || !isNameChar(sql.charAt(i - 1)))) {
            // national N, escape E and hex X string literals
            return new LiteralStart(i + 1);
        }
        if ((ch == 'U' || ch == 'u') && i + 2 < sql.length() && sql.charAt(i + 1) == '&' && sql.charAt(i + 2) == '\'') {
            // Unicode escape literal U&'...'
            return new LiteralStart(i + 2);
        }
        // At least one name char must follow the underscore before the quote.
        if (ch == '_') {
            int start = i + 1;
            while (start < sql.length() && isNameChar(sql.charAt(start))) {
                start++;
            }
            // character set introducer such as _utf8'...'
            if (start > i + 1 && start < sql.length() && sql.charAt(start) == '\'') {
                return new LiteralStart(start);
            }
        }
        return null;
    }

    private static boolean isNameChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$';
    }

    private static final class LiteralStart {

        final int position;

        LiteralStart(int position) {
            this.position = position;
        }
    }

    /**
     * Returns the index after the skipped segment, or i when nothing starts here. An unclosed
     * segment runs to the end of the SQL.
     */
    private static int skipQuotedSegment(String sql, int i) {
        char ch = sql.charAt(i);
        if (ch == '"' || ch == '`') {
            // standard double quoted identifiers and MySQL backtick identifiers. No backslash escape there,
            // a doubled quote is the escape.
            return findClosingQuote(sql, i, ch);
        }
        if (ch == '[') {
            // SQL Server bracket identifier escapes a closing bracket by doubling it.
            return findClosingQuote(sql, i, ']');
        }
        if (ch == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
            // a line comment up to the end of the line. A quote inside it is text, not the start of a literal.
            return findLineEnd(sql, i);
        }
        if (ch == '#') {
            // MySQL hash comment, skipped the same way as the double dash comment.
            return findLineEnd(sql, i);
        }
        if (ch == '/' && i + 1 < sql.length() && sql.charAt(i + 1) == '*') {
            // a block comment. A quote inside it must not open a literal.
            int end = sql.indexOf("*/", i + 2);
            return end < 0 ? sql.length() : end + 2;
        }
        if (ch == '$') {
            // Postgres dollar quoted string such as $$...$$ or $tag$...$tag$. An apostrophe inside is ordinary text.
            int dollarEnd = findDollarTagEnd(sql, i);
            if (dollarEnd > i) {
                return dollarEnd;
            }
        }
        if (ch == '{' && isCallEscape(sql, i)) {
            // an ODBC call or function escape such as {call proc} or {fn concat(...)} is kept as written,
            // together with its literals and comments.
            return findBraceEnd(sql, i);
        }
        return i;
    }

    /**
     * Returns one past the closing quote, or sql.length() when unclosed. A doubled quote is an
     * escape, so "a""b" is one identifier.
     */
    private static int findClosingQuote(String sql, int openIndex, char quote) {
        int i = openIndex + 1;
        while (i < sql.length()) {
            if (sql.charAt(i) == quote) {
                if (i + 1 < sql.length() && sql.charAt(i + 1) == quote) {
                    i++;
                } else {
                    return i + 1;
                }
            }
            i++;
        }
        return sql.length();
    }

    /**
     * Keywords match case-insensitively and must be followed by whitespace, a quote or the end. So
     * {fn} is a placeholder, but {t x} is taken as a {t ...} escape and never replaced.
     */
    private static boolean isCallEscape(String sql, int braceIndex) {
        int i = braceIndex + 1;
        while (i < sql.length() && Character.isWhitespace(sql.charAt(i))) {
            i++;
        }
        if (i < sql.length() && sql.charAt(i) == '?') {
            // an ODBC call with a return value such as {? = call proc}
            int j = i + 1;
            while (j < sql.length() && Character.isWhitespace(sql.charAt(j))) {
                j++;
            }
            if (j < sql.length() && sql.charAt(j) == '=') {
                i = j + 1;
                while (i < sql.length() && Character.isWhitespace(sql.charAt(i))) {
                    i++;
                }
                if (i + 4 <= sql.length() && sql.regionMatches(true, i, "call", 0, 4)
                        && (i + 4 == sql.length() || Character.isWhitespace(sql.charAt(i + 4)))) {
                    return true;
                }
            }
        }
        for (String keyword : ODBC_ESCAPE_KEYWORDS) {
            int end = i + keyword.length();
            if (end <= sql.length() && sql.regionMatches(true, i, keyword, 0, keyword.length())
                    && (end == sql.length() || Character.isWhitespace(sql.charAt(end)) || sql.charAt(end) == '\'')) {
                return true;
            }
        }
        return false;
    }

    private static final String[] ODBC_ESCAPE_KEYWORDS = { "fn", "call", "d", "t", "ts", "oj", "escape" };

    /**
     * Counts nested braces and skips the same literals, identifiers and comments as the parser, so
     * braces inside them do not count. Unbalanced braces run to the end. Each jump sets i to end -
     * 1 because the loop adds one.
     */
    private static int findBraceEnd(String sql, int braceIndex) {
        int depth = 0;
        for (int i = braceIndex; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (ch == '\'') {
                int end = findLiteralEnd(sql, i);
                if (end < 0) {
                    return sql.length();
                }
                i = end - 1;
                continue;
            }
            if (ch == '"' || ch == '`') {
                i = findClosingQuote(sql, i, ch) - 1;
                continue;
            }
            if (ch == '[') {
                i = findClosingQuote(sql, i, ']') - 1;
                continue;
            }
            if (ch == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
                i = findLineEnd(sql, i) - 1;
                continue;
            }
            if (ch == '#') {
                i = findLineEnd(sql, i) - 1;
                continue;
            }
            if (ch == '/' && i + 1 < sql.length() && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                i = (end < 0 ? sql.length() : end + 2) - 1;
                continue;
            }
            if (ch == '$') {
                int end = findDollarTagEnd(sql, i);
                if (end > i) {
                    i = end - 1;
                    continue;
                }
            }
            if (ch == '{') {
                depth++;
            } else if (ch == '}') {
                depth--;
                if (depth == 0) {
                    return i + 1;
                }
            }
        }
        return sql.length();
    }

    /**
     * Returns the index of the line break, so the break itself is copied as normal text.
     */
    private static int findLineEnd(String sql, int i) {
        for (int j = i + 1; j < sql.length(); j++) {
            if (sql.charAt(j) == '\n' || sql.charAt(j) == '\r') {
                return j;
            }
        }
        return sql.length();
    }

    /**
     * Returns i when no dollar quote starts here. The tag may be empty, as in $$, or start with a
     * letter or underscore, so $1 is not a tag. An unclosed string runs to the end.
     */
    private static int findDollarTagEnd(String sql, int i) {
        if (sql.charAt(i) != '$') {
            return i;
        }
        int tagEnd = sql.indexOf('$', i + 1);
        if (tagEnd < 0) {
            return i;
        }
        for (int j = i + 1; j < tagEnd; j++) {
            char ch = sql.charAt(j);
            if (j == i + 1) {
                if (!Character.isLetter(ch) && ch != '_') {
                    return i;
                }
            } else if (!Character.isLetterOrDigit(ch) && ch != '_') {
                return i;
            }
        }
        String tag = sql.substring(i, tagEnd + 1);
        int end = sql.indexOf(tag, tagEnd + 1);
        return end < 0 ? sql.length() : end + tag.length();
    }
}
