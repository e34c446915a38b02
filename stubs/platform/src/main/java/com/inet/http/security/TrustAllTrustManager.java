/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http.security;

import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Lets an HTTPS connection accept every certificate and host name, where asked to.
 */
public class TrustAllTrustManager implements X509TrustManager {

    /**
     * @param connection the connection, before it connects
     * @param trustAll true: an HTTPS connection accepts every certificate and host name; false: it stays as it is
     */
    public static void trustAllCerticates(URLConnection connection, boolean trustAll) {
        if( trustAll && connection instanceof HttpsURLConnection ) {
            try {
                SSLContext context = SSLContext.getInstance( "TLS" );
                context.init( null, new TrustManager[] { new TrustAllTrustManager() }, null );
                ((HttpsURLConnection)connection).setSSLSocketFactory( context.getSocketFactory() );
                ((HttpsURLConnection)connection).setHostnameVerifier( ( host, session ) -> true );
            } catch( GeneralSecurityException e ) {
                throw new IllegalStateException( e );
            }
        }
    }

    @Override
    public void checkClientTrusted( X509Certificate[] chain, String authType ) {
    }

    @Override
    public void checkServerTrusted( X509Certificate[] chain, String authType ) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
