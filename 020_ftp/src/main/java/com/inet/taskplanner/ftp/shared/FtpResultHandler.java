package com.inet.taskplanner.ftp.shared;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.taskplanner.ftp.TaskPlannerFtpServerPlugin;
import com.inet.taskplanner.ftp.shared.FtpResultDefinition.LoginType;
import com.inet.taskplanner.ftp.shared.connector.FtpConnector;
import com.inet.taskplanner.ftp.shared.connector.RemoteConnector;
import com.inet.taskplanner.ftp.shared.connector.SftpConnector;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.field.PasswordField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.annotation.SuppressFBWarnings;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Class provide methods to manage FTP connection, upload and download chosen files.
 */
public class FtpResultHandler {
    /**
     * properties to set request parameters
     */
    private Map<String, String> properties;

    /**
     * Stop execution from outside code
     */
    private volatile boolean stopped;

    /**
     * Helper class to search placeholder directories 
     * and to resolve the filenameformat field.
     */
    private ResultActionHelper resultHelper = new ResultActionHelper();

    /**
     * Create a connector instance for establishing FTP/SFTP connections.
     */
    private RemoteConnector connector;

    /**
     * Creates a new FtpResultHandler
     * @param properties all properties for authentication
     */
    public FtpResultHandler( Map<String, String> properties ) {
        // The map is kept as given and read again on every connect and upload, so changes made to
        // it later are seen by those calls.
        this.properties = properties;
    }
    /**
     * Connect to server with FTP or SFTP
     */
    public boolean connect() throws Exception {
        // Non-FTP protocols never resolve to ANONYMOUS here, except SFTP when an old anonymous
        // flag is set and no secure login type is stored.
        LoginType loginType = FtpResultDefinition.getLoginType(properties);
        
        String server = ResultActionHelper.getNonEmptyProperty( properties, FtpResultDefinition.PROPERTY_SERVER );
        String path = ResultActionHelper.getNonEmptyProperty( properties, FtpResultDefinition.PROPERTY_PATH );
        String protocol = ResultActionHelper.getNonEmptyProperty( properties, FtpResultDefinition.PROPERTY_PROTOCOL, FtpResultDefinition.FTP );
        String username = null;
        String password = null;
        String privateKey = null;
        // Each switch branch overwrites this value, so it only matters if a branch stops assigning
        // it.
        String port = FtpResultDefinition.PROTOCOL_FTP_DEFAULT_PORT;
        // Credentials are skipped only for anonymous plain FTP. Every other combination reads
        // them, including ANONYMOUS resolved for SFTP.
        if( !(loginType == LoginType.ANONYMOUS && protocol.equalsIgnoreCase( FtpResultDefinition.FTP )) ) {
            username = properties.get( FtpResultDefinition.PROPERTY_USERNAME );
            password = properties.get( FtpResultDefinition.PROPERTY_PASSWORD );
            password = decryptPassword( password );
        }

        boolean passive = Boolean.parseBoolean( ResultActionHelper.getNonEmptyProperty( properties,
                                                                                        FtpResultDefinition.PROPERTY_PASSIVE,
                                                                                        "false" ) );

        if( path != null && path.trim().length() > 0 ) {
            // normalize the path
            if( !path.endsWith( "/" ) ) {
                path += "/";
            }
        }

        if( stopped ) {
            return false;
        }

        // The switch is case-sensitive, while the check above ignores case. A value such as "SFTP"
        // in upper case falls through to plain FTP on the FTP port.
        switch( protocol ){
            case FtpResultDefinition.FTPS:
                // The flag passed to FTPSClient selects implicit TLS; FTPES below passes false for
                // explicit TLS.
                connector = new FtpConnector( new FTPSClient( true ) );
                port = ResultActionHelper.getNonEmptyProperty( properties,
                                                               FtpResultDefinition.PROPERTY_PORTFTPS,
                                                               FtpResultDefinition.PROTOCOL_FTPS_DEFAULT_PORT );
                break;
            case FtpResultDefinition.FTPES:
                // FTPES shares the portftp property and its default with plain FTP.
                connector = new FtpConnector( new FTPSClient( false ) );
                port = ResultActionHelper.getNonEmptyProperty( properties,
                                                               FtpResultDefinition.PROPERTY_PORTFTP,
                                                               FtpResultDefinition.PROTOCOL_FTP_DEFAULT_PORT );
                break;
            case FtpResultDefinition.SFTP:
                connector = new SftpConnector();
                port = ResultActionHelper.getNonEmptyProperty( properties,
                                                               FtpResultDefinition.PROPERTY_PORTSFTP,
                                                               FtpResultDefinition.PROTOCOL_SFTP_DEFAULT_PORT );
                if( FtpResultDefinition.LoginType.USER_KEYFILE == loginType ) {
                    // The property holds the encoded key text from the dialog's text area, not a
                    // file location. It is decoded the same way as a password.
                    privateKey = decryptPassword( properties.get( FtpResultDefinition.PROPERTY_PRIVATEKEY ) );
                    ((SftpConnector)connector).setIdentity( privateKey );
                }
                break;
            default:
                connector = new FtpConnector( new FTPClient() );
                port = ResultActionHelper.getNonEmptyProperty( properties,
                                                               FtpResultDefinition.PROPERTY_PORTFTP,
                                                               FtpResultDefinition.PROTOCOL_FTP_DEFAULT_PORT );
                break;
        }

        String serverResolved = resultHelper.resolvePlaceholder( "", server );
        String usernameResolved = resultHelper.resolvePlaceholder( "", username );
        String portResolved = resultHelper.resolvePlaceholder( "", port );
        // A resolved port that does not parse falls back to 21 for every protocol, including SFTP
        // and implicit FTPS.
        int portInt = 21;
        try {
            portInt = Integer.parseInt( portResolved );
        } catch( NumberFormatException exp ) {
            // wrong port resolved
        }

        // connect to server
        connector.connect( serverResolved, portInt, usernameResolved, password, passive );
        // Connection and login failures surface as exceptions from the connector; false is
        // returned only for a stop request.
        return true;
    }


    /**
     * Decrypt password if PasswordField field.
     *
     * @param passwordRaw encoded/encrypted password
     * @return password in plain text
     */
    static String decryptPassword( String passwordRaw ) {
        // Null and empty values pass through unchanged. A value that fails to decode is used as
        // the plain password.
        String password = passwordRaw;
        if( password != null && !password.isEmpty() ) {
            try {
                password = PasswordField.decodePassword( password );
            } catch( IOException exp ) {
                TaskPlannerFtpServerPlugin.LOGGER.debug(
                                                         "Password was not encrypted! Trying to use the 'unencrypted' version anyway." );
            }
        }
        return password;
    }


    /**
     * Upload a file to FTP or SFTP Server.
     *
     * @param inputStream contains the byte stream to upload to server
     * @param filename original filename 
     * @param replacementsProperties contains placeholders for filepath
     * @return true, if the upload was successful, otherwise false
     * @throws Exception when something went wrong. If the directories could not be created, the destination directory does not exists,
     * login fails or something different.
     */
    public boolean upload( InputStream inputStream, String filename, Map<String, String> replacementsProperties )
            throws Exception {
        // Get formatted file name for upload
        String fileNameFormat = ResultActionHelper.normalize(
                                                              ResultActionHelper.getNonEmptyProperty( properties,
                                                                                                      FtpResultDefinition.PROPERTY_FILENAMEFORMAT,
                                                                                                      "[filename] [date] [time]" ) );
        // Without a configured format the name becomes "[filename] [date] [time]" after
        // placeholder resolution.
        String filenameResolved = resultHelper.resolveFilenamePlaceholder( filename,
                                                                           fileNameFormat,
                                                                           replacementsProperties );

        // Get complete path with replaced placeholders
        String path = ResultActionHelper.getNonEmptyProperty( properties, FtpResultDefinition.PROPERTY_PATH );
        // The destination path is resolved with the original filename as context, so it may
        // contain file-based placeholders.
        String destLocationResolved = resultHelper.resolvePlaceholder( filename, path );

        if( stopped ) {
            connector.disconnect();
            return false;
        }
        
        // ensureDirectories changes into the target folders. Restoring this afterwards makes the
        // next upload's relative path start from the same place. If the upload throws, the restore
        // is not reached.
        String workingDirectory = connector.getWorkingDirectory();

        // The last segment is the bare file name, e.g. "sub/r.pdf" under path "out" uploads
        // "r.pdf" inside "out/sub".
        String[] structure = ensureDirectories( filenameResolved, destLocationResolved );
        
        // start upload
        connector.upload( inputStream, structure[structure.length-1] );
        connector.changeDirectory( workingDirectory );

        return true;
    }


    /**
     * Copy/Download an object from FTP server to local machine.
     * 
     * @param targetPath location of the destination file
     * @param name name of the source file
     * @param filename name of the destination file
     * @return true if successfully downloaded, otherwise false
     * @throws Exception 
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Destination is previously verified to be a directory. File name is derived from FTP file name" )
    public boolean download( File targetPath, String name, String filename ) throws Exception {
        // if stop is requested from outside code, the connection needs to be closed to avoid exceptions
        if( stopped ) {
            connector.disconnect();
            return false;
        }

        File target = new File( targetPath, filename );
        // The canonical base directory is compared with the canonical target. Comparing as Path
        // keeps "/tmp/out2" from counting as inside "/tmp/out".
        File baseDir = new File( targetPath, "" ).getCanonicalFile();
        File targetCanonical = target.getCanonicalFile();
        // The target must lie strictly below the base. "../x" resolves outside it, and an empty
        // name or "." resolves to the base itself; both are rejected before anything is created.
        if( targetCanonical.equals( baseDir ) || !targetCanonical.toPath().startsWith( baseDir.toPath() ) ) {
            throw new IOException( "File name '" + filename + "' resolves outside of the destination directory" );
        }

        TaskPlannerFtpServerPlugin.LOGGER.debug( "Downloading from location: '" + name + "', name: '" + filename + "'" );
        TaskPlannerFtpServerPlugin.LOGGER.debug( "Downloading to '" + target.getAbsolutePath() + "'" );
        
        // The local file is created or truncated before the transfer starts, and the finally block
        // closes it on every path.
        OutputStream fileOut = new FileOutputStream( target );

        // The whole remote file is held in memory before any byte reaches disk, so memory use
        // grows with file size.
        try (FastByteArrayOutputStream outputStream = new FastByteArrayOutputStream()) {
            // filename is fetched relative to name; the working directory is restored afterwards, so
            // a relative name is taken from the same place for each file.
            String workingDirectory = connector.getWorkingDirectory();
            connector.changeDirectory(name);
            connector.download( filename, outputStream );
            connector.changeDirectory( workingDirectory );
            IOFunctions.copyData( new FastByteArrayInputStream( outputStream.toByteArray() ), fileOut );
        } catch( Exception ex ) {
            throw ex;
        } finally {
            fileOut.close();
        }
        return true;
    }


    /**
     * Disconnect the client from server
     */
    public void disconnect() {
        // Every failure while closing is swallowed, so calling this after a broken connection does
        // not throw.
        try {
            connector.disconnect();
        } catch( Exception e ) {
            // Exception while disconnect, it is not important
        }
    }


    // Helpers:

    /**
     * Helper method to create the path on destination
     * 
     * @param fileName name of local file with path
     * @param path the destination path
     * @return Array of strings for all directories and file
     * @throws Exception
     */
    private String[] ensureDirectories( String fileName, String path ) throws Exception {
        // create the destination path
        if( path == null ) {
            // A missing destination path means the current working directory.
            path = "";
        }
        // Only one trailing slash is removed, and a lone root slash stays. "out//" keeps one, and
        // the tokenizer below ignores it.
        if( path.length() > 1 && path.endsWith( "/" ) ) {
            path = path.substring( 0, path.length() - 1 );
        } // remove '/' at end
        
        // add parent directories
        String[] segments = fileName.split( "[/\\\\]" );
        // All segments but the last are directories. Empty ones from leading or doubled separators
        // are skipped, e.g. "/out/" plus "sub\r.pdf" gives "/out/sub".
        for( int i = 0; i < segments.length - 1; i++ ) {
            if( !segments[i].isEmpty() ) {
                // A slash is added only between parts, so a relative path never gains a leading
                // slash.
                if( !path.isEmpty() && !path.endsWith( "/" ) ) {
                    path += "/";
                }
                path += segments[i];
            }
        }

        // Create sub-directories
        if( path != null && path.trim().length() != 0 ) {
            StringTokenizer tokens = new StringTokenizer( path, "/" );
            // first check if we are on the root of the FS
            if( path.startsWith( "/" ) ) {
                // An absolute path is walked from the root; a relative one from the current
                // working directory.
                connector.changeDirectory( "/" );
            }

            while( tokens.hasMoreTokens() ) {
                String name = tokens.nextToken();

                // Try to navigate to the dir, if successful then the dir already exists
                try {
                    // Any failure to enter a directory is taken to mean it does not exist. If
                    // creating it fails, that exception propagates.
                    connector.changeDirectory( name );
                } catch( Exception e ) {
                    connector.makeDirectory( name );
                    connector.changeDirectory( name );
                }
            }
        }
        // These are the segments of fileName, not of the path; callers rely on the last entry
        // being the file's own name.
        return segments;
    }


    // setter and getter
    /**
     * Stop requested in execution
     */
    public void stopRequested() {
        // The flag is checked only when an operation starts, so a transfer already running is not
        // interrupted.
        stopped = true;
    }


    /**
     * Returns whether a stop was requested.
     * 
     * @return true, if a stop was requested
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * check if the file or the directory exists
     *  
     */
    public boolean fileExists(String fileName) {          
        // if stop is requested from outside code, the connection needs to be closed to avoid exceptions
        if( stopped ) {
            // This test is a directory check. It returns false after a stop and disconnects first.
            connector.disconnect();
            return false;
        }
        return connector.isDirectory(fileName);
    }

    /**
     * Lists path from the working directory, which is restored afterwards. Returns an empty list
     * after a stop request.
     */
    public List<FTPFile> listFiles(String path) throws Exception {
        if( stopped ) {
            connector.disconnect();
            return new ArrayList<FTPFile>();
        }
        String workingDirectory = connector.getWorkingDirectory();
        connector.changeDirectory(path);
        List<FTPFile> files = connector.listFiles();
        connector.changeDirectory( workingDirectory );
        return files;
        
    }
    
    
}
