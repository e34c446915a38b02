package com.inet.taskplanner.ftp.shared;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.taskplanner.ftp.TaskPlannerFtpServerPlugin;
import com.inet.taskplanner.ftp.shared.connector.ApacheFtpConnector;
import com.inet.taskplanner.ftp.shared.connector.FtpConnector;
import com.inet.taskplanner.ftp.shared.connector.SftpConnector;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.field.PasswordField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Connects to the ftp server. Then allows 1.) the upload to the ftp server and
 * 2.) graceful shutdown of the connection.
 */
public class FtpClientSession
{
    private Map<String, String> properties;

    /**
     * Set by stopRequested. Each remote operation checks it first; if it is set, the operation
     * disconnects and returns false or an empty list instead of continuing.
     */
    private volatile boolean stopped;

    private ResultActionHelper helper = new ResultActionHelper();

    private FtpConnector connector;

    /**
     * Create a new session
     * 
     * @param properties string values of the action or job
     */
    public FtpClientSession( Map<String, String> properties )
    {
        this.properties = properties;
    }

    /**
     * Connects to the server and logs in with the provided credentials.
     * 
     * @return true if the connection is not stopped, else false, if the
     *         connection was stopped
     * @throws Exception will be thrown if the connection cannot be established (at
     *             least one reason can be seen in the thrown exception
     */
    public boolean connect() throws Exception
    {
        String server = ResultActionHelper.getNonEmptyProperty( properties, "server" );
        // Anonymous login only takes effect for plain "ftp". For every other protocol the username
        // and password are read even when the flag is true.
        String anonymousLogin = ResultActionHelper.getNonEmptyProperty( properties, "anonymouslogin", "false" );

        String path = ResultActionHelper.getNonEmptyProperty( properties, "path" );
        String protocol = ResultActionHelper.getNonEmptyProperty( properties, "protocol", "ftp" );
        String port = "21";

        String username;
        String password;
        if( !Boolean.parseBoolean( anonymousLogin ) || !protocol.equalsIgnoreCase( "ftp" ) )
        {
            username = properties.get( "username" );
            password = resolvePassword( properties.get( "password" ) );
        }
        else
        {
            username = null;
            password = null;
        }

        boolean isPassive = Boolean.parseBoolean( ResultActionHelper.getNonEmptyProperty( properties, "passive", "false" ) );

        if( path.trim().length() > 0 && !path.endsWith( "/" ) )
        {
            path += "/";
        }

        if( stopped )
            return false;

        // This switch is case-sensitive, unlike the anonymous check above. Any other value,
        // including "FTP", uses a plain FTPClient. Implicit TLS uses its own port field with
        // default 990, while explicit TLS shares the "portftp" field with plain FTP.
        switch( protocol )
        {
            case "ftps":
                connector = new ApacheFtpConnector( new FTPSClient( true ) );
                port = ResultActionHelper.getNonEmptyProperty( properties, "portftps", "990" );
                break;
            case "ftpes":
                connector = new ApacheFtpConnector( new FTPSClient( false ) );
                port = ResultActionHelper.getNonEmptyProperty( properties, "portftp", "21" );
                break;
            case "sftp":
                connector = new SftpConnector();
                port = ResultActionHelper.getNonEmptyProperty( properties, "portsftp", "22" );
                break;
            default:
                connector = new ApacheFtpConnector( new FTPClient() );
                port = ResultActionHelper.getNonEmptyProperty( properties, "portftp", "21" );
                break;
        }

        // Placeholders are resolved with an empty source name. The password is not passed through
        // placeholder resolution.
        String sHost = helper.resolvePlaceholder( "", server );
        String sUsername = helper.resolvePlaceholder( "", username );
        String sPort = helper.resolvePlaceholder( "", port );
        // A port that does not parse falls back to 21 for every protocol, including sftp.
        int iPort = 21;
        try
        {
            iPort = Integer.parseInt( sPort );
        }
        catch( NumberFormatException nfe )
        {
            // Ignore it. Will be set with default value. Validation ensures
            // the default value has a valid format (at least it should).
        }

        connector.connect( sHost, iPort, sUsername, password, isPassive );

        return true;
    }

    /**
     * Stored passwords may be encoded by PasswordField. If decoding throws an IOException, the
     * value is used as given. Null and empty values are returned unchanged.
     */
    private String resolvePassword( String password )
    {
        if( password != null && !password.isEmpty() )
        {
            try
            {
                password = PasswordField.decodePassword( password );
            }
            catch( IOException e )
            {
                // password was not encrypted. Use it as it is.
                TaskPlannerFtpServerPlugin.LOGGER
                        .debug( "Password was not encrypted! Trying to use the 'unencrypted' version anyway." );
            }
        }
        return password;
    }

    /**
     * Uses {@link #properties the properties} provided in the constructor to
     * create the filename and the requested file path, and writes the content
     * to the server.
     *
     * @param file inputstream of the content
     * @param sourceName name of the source
     * @return true if the content was written, false if the session was stopped
     * @throws Exception will be thrown if the upload did fail
     */
    public boolean upload( InputStream file, String sourceName ) throws Exception
    {

        // The format defaults to "[filename] [date] [time]" and is normalized before its
        // placeholders are resolved against the source name.
        String fileNameFormat = ResultActionHelper.normalize(
                                                             ResultActionHelper.getNonEmptyProperty( properties,
                                                                                                     "filenameformat",
                                                                                                     "[filename] [date] [time]" ) );

        String filename = helper.resolveFilenamePlaceholder( sourceName, fileNameFormat );

        String path = ResultActionHelper.getNonEmptyProperty( properties, "path" );

        String resolvedPath = helper.resolvePlaceholder( sourceName, path );

        // The stop flag is checked after name resolution but before any remote directory is
        // created or any data is sent.
        if( stopped )
        {
            connector.disconnect();
            return false;
        }

        // This changes the connector's working directory to the target folder, so storeFile
        // receives only the last name segment. For example, path "out/" with filename "a/b/r.pdf"
        // changes into out/a/b and stores "r.pdf". The working directory is restored afterwards,
        // so the next upload's relative path starts from the same place.
        String workingDirectory = connector.getWorkingDirectory();
        String[] folders = ensureRemoteDirectories( filename, resolvedPath );

        String nameOnly = folders[folders.length - 1];

        connector.storeFile( file, nameOnly );
        connector.changeDirectory( workingDirectory );
        return true;
    }

    /**
     * Downloads the file from the remote location and saves it in the provided
     * target directory.
     *
     * @param target local directory in which the file is saved
     * @param remoteLocation directory on the server that contains the file
     * @param filename name of the file on the remote location
     * @return true, if the downloading the file was successful, false if the session was stopped
     * @throws Exception if the file cannot be read from the server or written locally
     */
    public boolean download( File target, String remoteLocation, String filename ) throws Exception
    {
        if( stopped )
        {
            connector.disconnect();
            return false;
        }

        File localFile = new File( target, filename );
        // Names such as "../x", or names that resolve outside target, are rejected before the
        // local file is opened.
        if( !isInsideDirectory( target, localFile ) )
        {
            throw new IOException( "The file name '" + filename + "' does not resolve to a location inside the target directory." );
        }

        TaskPlannerFtpServerPlugin.LOGGER.debug( "Downloading from location: '" + remoteLocation + "', name: '" + filename + "'" );
        TaskPlannerFtpServerPlugin.LOGGER.debug( "Downloading to '" + localFile.getAbsolutePath() + "'" );

        // The local file is opened, which empties any existing file, before the remote read. If
        // retrieval fails, the file is left behind empty.
        OutputStream fileOutputStream = new FileOutputStream( localFile );
        try
        {
            // The whole remote file is held in memory and written locally only after retrieveFile
            // returns. Memory use therefore grows with the file size.
            try( FastByteArrayOutputStream bufferedFileOutputStream = new FastByteArrayOutputStream(); )
            {
                // remoteLocation is resolved against the connector's current working directory,
                // which earlier calls may already have changed.
                connector.changeDirectory( remoteLocation );
                connector.retrieveFile( filename, bufferedFileOutputStream );

                IOFunctions.copyData( new FastByteArrayInputStream( bufferedFileOutputStream.toByteArray() ),
                                      fileOutputStream );
            }
        }
        catch( Exception e )
        {
            throw e;
        }
        finally
        {
            fileOutputStream.close();
        }
        return true;
    }

    /**
     * Checks whether the given file resolves to a location below the given directory.
     *
     * @param directory the base directory
     * @param file the file to check
     * @return true, if the file lies inside the directory
     * @throws IOException if the canonical paths cannot be determined
     */
    private static boolean isInsideDirectory( File directory, File file ) throws IOException
    {
        Path base = directory.getCanonicalFile().toPath();
        Path resolved = file.getCanonicalFile().toPath();
        // Path.startsWith compares whole path components, so /data2/x is not inside /data. The
        // directory itself does not count as inside, so "" or "." is rejected.
        return resolved.startsWith( base ) && !resolved.equals( base );
    }

    /**
     * Disconnects from the server
     */
    public void disconnect()
    {

        // Errors are swallowed so that this can run in a finally block without replacing the
        // original exception.
        try
        {
            connector.disconnect();
        }
        catch( Exception e )
        {
            // ignore it
        }
    }

    /**
     * Returns the file name split on '/' and '\'. Its last element is the bare name, and the
     * earlier elements are appended to path as subdirectories. The trailing '/' of path is
     * stripped first so that no "//" is produced. Empty segments are skipped.
     */
    private String[] ensureRemoteDirectories( String filename, String path ) throws Exception
    {
        String currentDirectory = path;
        if( currentDirectory == null )
            currentDirectory = "";
        if( currentDirectory.endsWith( "/" ) )
            currentDirectory = currentDirectory.substring( 0, currentDirectory.length() - 1 );

        // append the subdirectories contained in the file name to the path
        String[] filenameSubdirs = filename.split( "[/\\\\]" );
        for( int i = 0; i < filenameSubdirs.length - 1; i++ )
        {
            if( !filenameSubdirs[i].isEmpty() )
            {
                if( !currentDirectory.isEmpty() && !currentDirectory.endsWith( "/" ) )
                    currentDirectory += "/";
                currentDirectory += filenameSubdirs[i];
            }
        }

        ensureDirectoryStructureExists( currentDirectory );
        return filenameSubdirs;
    }

    /**
     * This only sets the flag. The connection is closed by the next operation that checks it.
     */
    public void stopRequested()
    {
        this.stopped = true;
    }

    public boolean isStopped()
    {
        return stopped;
    }

    /**
     * Makes sure that the path passed to this method point to a directory.
     * If this directory does not exist, it gets created.
     * 
     * @param path to the directory which to ensure existence
     * @throws Exception if a directory cannot be changed to or created
     */
    private void ensureDirectoryStructureExists( String path ) throws Exception
    {
        // An empty path keeps the working directory that the connection is currently in.
        if( path == null || path.trim().length() == 0 )
        {
            // The current path is already on the correct place
            return;
        }
        // StringTokenizer skips empty tokens, so "a//b" visits "a" and then "b".
        StringTokenizer tokenizer = new StringTokenizer( path, "/" );
        // an absolute path starts at the root directory
        if( path.startsWith( "/" ) )
        {
            connector.changeDirectory( "/" );
        }
        while( tokenizer.hasMoreTokens() )
        {
            String part = tokenizer.nextToken();
            // Any failure to change into a directory is treated as the directory being missing. If
            // creating it or changing into it afterwards fails, that exception propagates.
            try
            {
                connector.changeDirectory( part );
            }
            catch( Exception e )
            {
                connector.makeDirectory( part );
                connector.changeDirectory( part );
            }
        }
    }

    /**
     * Checks if the given location is marked as directory.
     * Also checks if the connector is stopped. In that case, the connection will
     * close.
     * 
     * @param remoteLocation location on the server
     * @return true, if the given location is a directory, else false. If the
     *         session was stopped, false will be returned.
     */
    public boolean isDirectory( String remoteLocation )
    {
        if( stopped )
        {
            connector.disconnect();
            return false;
        }

        return connector.isDirectory( remoteLocation );
    }

    /**
     * Lists the files on the FTP server. Also checks if the connector is stopped.
     * In that case, the connection will close.
     * 
     * @param remoteLocation of the folder
     * @return {@link List} of files in the folder, or an empty list if the
     *         session was stopped
     * @throws Exception on network error
     */
    public List<FTPFile> listFiles( String remoteLocation ) throws Exception
    {
        if( stopped )
        {
            connector.disconnect();
            return new ArrayList<>();
        }

        // The listing is of the working directory, which stays at remoteLocation after this call.
        connector.changeDirectory( remoteLocation );
        return connector.listFiles();
    }
}
