package com.inet.authentication.urlcookie;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * Lets a client that cannot set cookies hand them in the URL: the query parameter "urlcookie" holds cookies as
 * name=value, several separated by ';' (URL encoded as a whole). The request then carries them as cookies, in place of
 * cookies of the same name. Requests without the parameter pass unchanged.
 */
public class UrlCookie implements Filter {

    /**
     * The name of the query parameter that holds the cookies.
     */
    public static final String PARAMETER = "urlcookie";

    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException {
        Map<String, Cookie> urlCookies = request instanceof HttpServletRequest ? parse( ((HttpServletRequest)request).getQueryString() ) : Collections.emptyMap();
        if( urlCookies.isEmpty() ) {
            chain.doFilter( request, response );
            return;
        }
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        Map<String, Cookie> cookies = new LinkedHashMap<>();
        if( httpRequest.getCookies() != null ) {
            for( Cookie cookie : httpRequest.getCookies() ) {
                cookies.put( cookie.getName(), cookie );
            }
        }
        cookies.putAll( urlCookies );
        List<String> header = new ArrayList<>();
        for( Cookie cookie : cookies.values() ) {
            header.add( cookie.getName() + "=" + cookie.getValue() );
        }
        Cookie[] all = cookies.values().toArray( new Cookie[0] );
        String cookieHeader = String.join( "; ", header );
        chain.doFilter( new HttpServletRequestWrapper( httpRequest ) {
            @Override
            public Cookie[] getCookies() {
                return all.clone();
            }

            @Override
            public String getHeader( String name ) {
                return "Cookie".equalsIgnoreCase( name ) ? cookieHeader : super.getHeader( name );
            }

            @Override
            public Enumeration<String> getHeaders( String name ) {
                return "Cookie".equalsIgnoreCase( name ) ? Collections.enumeration( List.of( cookieHeader ) ) : super.getHeaders( name );
            }
        }, response );
    }

    /**
     * Reads the cookies of the URL parameter.
     * @param query the query string of the request, may be null
     * @return the cookies by name, empty if there are none; a pair whose name is no cookie name is left out
     */
    private static Map<String, Cookie> parse( String query ) {
        Map<String, Cookie> cookies = new LinkedHashMap<>();
        if( query == null ) {
            return cookies;
        }
        for( String param : query.split( "&" ) ) {
            if( !param.startsWith( PARAMETER + "=" ) ) {
                continue;
            }
            String value = URLDecoder.decode( param.substring( PARAMETER.length() + 1 ), StandardCharsets.UTF_8 );
            for( String pair : value.split( ";" ) ) {
                int idx = pair.indexOf( '=' );
                try {
                    Cookie cookie = new Cookie( pair.substring( 0, Math.max( idx, 0 ) ).trim(), pair.substring( idx + 1 ).trim() );
                    cookies.put( cookie.getName(), cookie );
                } catch( IllegalArgumentException e ) {
                    // not a cookie: left out
                }
            }
        }
        return cookies;
    }
}
