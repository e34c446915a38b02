/*
 * Wraps an Apache Commons Net FTPClient, either plain FTP or FTPS, behind the FtpConnector
 * operations and turns failing server replies into IOExceptions. connect installs a reply
 * listener, sets UTF-8, connects, sets up FTPS data protection, picks the data mode, logs in and
 * switches to binary transfers. Each later operation clears the listener's stored message, makes
 * one client call, then throws if a reply of 400 or higher arrived meanwhile. The listener is
 * created in connect, so the directory and transfer methods need connect to have run first.
 */
package com.inet.taskplanner.ftp.shared.connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * The Connector for FTPClient (used for FTP and FTPS)
 */
public class FtpClientConnector implements FtpConnector {

    private FTPClient client;

    /**
     * Replaced on every connect; it keeps the message of the latest failing reply until cleared.
     */
    private ReplyErrorListener errorListener;

    /**
     * Create an new instance of a FTP client connector.
     *
     * @param client the client to use
     */
    public FtpClientConnector( FTPClient client ) {
        this.client = client;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void connect( String host, int port, String user, String pw, boolean passive ) throws Exception {
        errorListener = new ReplyErrorListener();
        client.addProtocolCommandListener( errorListener );
        client.setCharset( StandardCharsets.UTF_8 );
        client.setAutodetectUTF8( true );
        client.setControlEncoding( StandardCharsets.UTF_8.displayName() );
        client.connect( host, port );
        // A refusing greeting such as a 421 reply is thrown here, before any login is tried.
        errorListener.throwIfError();

        if( client instanceof FTPSClient ) {
            FTPSClient ftps = (FTPSClient)client;
            // PBSZ 0 followed by PROT P asks the server for a private, TLS-protected data channel,
            // so listings and file transfers are encrypted like the control channel.
            ftps.execPBSZ( 0 );
            ftps.execPROT( "P" );
        }

        if( passive ) {
            client.enterLocalPassiveMode();
        } else {
            client.enterLocalActiveMode();
        }

        boolean result = false;
        // A null user falls back to an anonymous login with an empty password.
        if( user != null ) {
            result = client.login( user, pw );
        } else {
            result = client.login( "anonymous", "" );
        }
        // A false login result throws only if a 4xx or 5xx reply was recorded; otherwise setup
        // carries on.
        if( !result ) {
            errorListener.throwIfError();
        }
        // Binary type sends file bytes unchanged, without line-ending conversion.
        client.setFileType( FTP.BINARY_FILE_TYPE );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disconnect() {
        try {
            // The inner finally closes the socket even when logout fails, and the outer catch
            // swallows every exception, so disconnect never reports a failure.
            try {
                client.logout();
            } finally {
                client.disconnect();
            }
            errorListener.throwIfError();
        } catch( Exception e ) {
            // ignore that
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changeDirectory( String remoteDestination ) throws Exception {
        // Clearing first means only replies to this call can trigger the throw, not errors left
        // over from earlier commands.
        errorListener.clearError();
        client.changeWorkingDirectory( remoteDestination );
        errorListener.throwIfError();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FTPFile> list() throws Exception {
        errorListener.clearError();
        FTPFile[] files = client.listFiles();
        errorListener.throwIfError();
        return Arrays.asList( files );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mkdir( String remoteDestination ) throws Exception {
        errorListener.clearError();
        client.makeDirectory( remoteDestination );
        errorListener.throwIfError();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put( InputStream source, String remoteDestination ) throws Exception {
        errorListener.clearError();
        client.storeFile( remoteDestination, source );
        errorListener.throwIfError();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void get( String remoteSource, OutputStream target ) throws Exception {
        errorListener.clearError();
        client.retrieveFile( remoteSource, target );
        errorListener.throwIfError();
    }

    /**
     * Listen to replies to detect an error.
     */
    private class ReplyErrorListener implements ProtocolCommandListener {

        private String message;

        /**
         * {@inheritDoc}
         */
        @Override
        public void protocolCommandSent( ProtocolCommandEvent event ) {
            //ignore that
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void protocolReplyReceived( ProtocolCommandEvent event ) {
            // Codes below 400 are ignored, including 1xx preliminary and 3xx intermediate replies
            // such as 331. A 550 reply stores its message, and a later failing reply overwrites an
            // earlier one.
            if( !FTPReply.isPositiveCompletion( event.getReplyCode() ) && event.getReplyCode() >= 400 ) {
                message = event.getMessage();
            }
        }

        /**
         * If on error happens in time of this called then throws an IOException
         *
         * @throws IOException exception for the error
         */
        private void throwIfError() throws IOException {
            if( message != null ) {
                throw new IOException( message );
            }
        }

        /**
         * Remove old errors from before last call.
         */
        private void clearError() {
            message = null;
        }
    }

}
