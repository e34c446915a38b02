/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.lib.util;

/**
 * String helpers.
 */
public class StringFunctions {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String encodeHTML(String s) {
        return encodeHTML( s, false );
    }

    /**
     * @param s the text, may be null
     * @param lineBreaks true to write line breaks as &lt;br&gt;
     * @return the text with the characters that HTML gives a meaning replaced by entities
     */
    public static String encodeHTML(String s, boolean lineBreaks) {
        if( s == null ) {
            return null;
        }
        StringBuilder sb = new StringBuilder( s.length() + 16 );
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            switch( c ) {
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '&': sb.append( "&amp;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" ); break;
                case '\n': sb.append( lineBreaks ? "<br>" : "\n" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }

    public static String decodeHTML(String s) {
        if( s == null ) {
            return null;
        }
        StringBuilder sb = new StringBuilder( s.length() );
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            int end = c == '&' ? s.indexOf( ';', i ) : -1;
            String decoded = end > i ? entity( s.substring( i + 1, end ) ) : null;
            if( decoded != null ) {
                sb.append( decoded );
                i = end;
            } else {
                sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * @param name the entity name without &amp; and ;
     * @return its text or null if unknown
     */
    private static String entity( String name ) {
        switch( name ) {
            case "lt": return "<";
            case "gt": return ">";
            case "amp": return "&";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return "\u00a0";
            default:
                try {
                    if( name.startsWith( "#x" ) || name.startsWith( "#X" ) ) {
                        return new String( Character.toChars( Integer.parseInt( name.substring( 2 ), 16 ) ) );
                    }
                    if( name.startsWith( "#" ) ) {
                        return new String( Character.toChars( Integer.parseInt( name.substring( 1 ) ) ) );
                    }
                } catch( IllegalArgumentException e ) {
                    // not an entity
                }
                return null;
        }
    }

    public static String getUserFriendlyErrorMessage(Throwable t) {
        StringBuilder sb = new StringBuilder();
        for( Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause() ) {
            String msg = cause.getMessage();
            if( msg == null || msg.isBlank() ) {
                msg = cause.getClass().getSimpleName();
            }
            if( sb.indexOf( msg ) < 0 ) {
                if( sb.length() > 0 ) {
                    sb.append( ": " );
                }
                sb.append( msg );
            }
        }
        return sb.toString();
    }
}
