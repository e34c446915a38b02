package com.inet.taskplanner.ftp.shared;

import static com.inet.taskplanner.server.api.action.ResultActionHelper.getNonEmptyProperty;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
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

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Contain the ftp upload and download task.
 */
public class FtpTransferTask {

    private ResultActionHelper actionHelper = new ResultActionHelper();

    private RemoteConnector connector;

    private Map<String, String> properties;

    private volatile boolean stopped;

    /**
     * Create a new instance of this task
     * 
     * @param properties of this action
     */
    public FtpTransferTask( Map<String, String> properties ) {
        this.properties = properties;
    }

    /**
     * First step: connect to the server, with the given parameters.
     * 
     * @return true if the operation was successful, false otherwise.
     * @throws Exception if something goes wrong
     */
    public boolean connect() throws Exception {

        String server = getNonEmptyProperty(properties, "server");
        String anonymousLogin = getNonEmptyProperty(properties, "anonymouslogin", "false");
        String path = getNonEmptyProperty(properties, "path");
        String encryption = getNonEmptyProperty(properties, "protocol", "ftp");
        String port = "21";

        String username = null;
        String password = null;
        // Credentials are read unless anonymous login is set and the protocol is plain "ftp"; for
        // ftps, ftpes and sftp the anonymous flag is ignored. An empty stored password stays empty
        // and is not decoded.
        if (!(Boolean.parseBoolean(anonymousLogin) && encryption.equalsIgnoreCase("ftp"))) {
            username = properties.get("username");
            password = properties.get("password");

            if (password != null && !password.isEmpty()) {
                password = PasswordField.decodePassword(password);
            }
        }

        boolean passive = Boolean.parseBoolean(getNonEmptyProperty(properties, "passive", "false"));

        if (path.trim().length() > 0 && !path.endsWith("/")) {
            path += "/";
        }

        // A stop requested before this point returns false before any connector is created.
        if (stopped) {
            return false;
        }

        // Matches exact, case-sensitive values, and any other value falls through to plain
        // FTPClient. "ftps" is implicit TLS (FTPSClient(true)); "ftpes" is explicit TLS and shares
        // the "portftp" key with plain ftp.
        switch (encryption) {
            case "ftps":
                connector = new FtpConnector(new FTPSClient(true));
                port = getNonEmptyProperty(properties, "portftps", "990");
                break;
            case "ftpes":
                connector = new FtpConnector(new FTPSClient(false));
                port = getNonEmptyProperty(properties, "portftp", "21");
                break;
            case "sftp":
                connector = new SftpConnector();
                port = getNonEmptyProperty(properties, "portsftp", "22");
                break;
            default:
                connector = new FtpConnector(new FTPClient());
                port = getNonEmptyProperty(properties, "portftp", "21");
                break;
        }

        // Resolved with an empty file name. The password is decoded above but never
        // placeholder-resolved.
        server = actionHelper.resolvePlaceholder("", server);
        username = actionHelper.resolvePlaceholder("", username);
        port = actionHelper.resolvePlaceholder("", port);

        // If the resolved port is not an integer, 21 is used for every protocol, so an sftp
        // connection with port "abc" goes to 21, not 22.
        int portint = 21;
        try {
            portint = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            // keep the default port
        }

        connector.connect(server, portint, username, password, passive);
        return true;
    }

    /**
     * Second step: Upload the file.
     * 
     * @param stream of the file
     * @param filenameForResolve filename for the upload
     * @return returns true if the operation was successful, false otherwise
     * @throws Exception if something goes wrong
     */
    public boolean upload(InputStream stream, String filenameForResolve) throws Exception {

        String format = getNonEmptyProperty(properties, "filenameformat", "[filename] [date] [time]");
        String resolvedName = actionHelper.resolveFilenamePlaceholder(filenameForResolve, format, null);

        String path = getNonEmptyProperty(properties, "path");
        // The path is resolved against the file name, so the target directory may vary per
        // uploaded file.
        path = actionHelper.resolvePlaceholder(filenameForResolve, path);

        if (stopped) {
            connector.disconnect();
            return false;
        }
        // This changes the connector's working directory into the target folder; it is restored
        // after the upload, so the next relative path starts from the same place.
        // The last split element is the bare name, e.g. "a/b/report.pdf" with path "/out/" stores
        // "report.pdf" in /out/a/b.
        String workingDirectory = connector.getWorkingDirectory();
        String[] fileName = prepareRemoteDirectories(resolvedName, path);
        connector.upload(stream, fileName[fileName.length - 1]);
        connector.changeDirectory(workingDirectory);
        return true;
    }

    /**
     * Second step: Download the file.
     * 
     * @param directory local target directory
     * @param remoteFile remote folder that contains the file
     * @param ftpFile the remote file to download
     * @return returns true if the operation was successful, false otherwise
     * @throws Exception if something goes wrong
     */
    public boolean download( File directory, String remoteFile, FTPFile ftpFile ) throws Exception {

        if (stopped) {
            connector.disconnect();
            return false;
        }

        // Rejects remote names that would land outside the target directory.
        File localFile = resolveLocalFile(directory, ftpFile.getName());
        try (OutputStream stream = new FileOutputStream(localFile)) {
            // The whole remote file is buffered in memory before it is written. The local file is
            // already opened and truncated, so a failed get leaves it empty.
            try (FastByteArrayOutputStream fastout = new FastByteArrayOutputStream()) {
                // The working directory is changed on every call, so each download is independent
                // of earlier directory changes.
                connector.changeDirectory(remoteFile);
                connector.download(ftpFile.getName(), fastout);
                IOFunctions.copyData(new FastByteArrayInputStream(fastout.toByteArray()), stream);

            }
        } catch (Exception e) {
            throw e;
        }
        return true;
    }

    /**
     * Resolve the local file for a remote file name inside the target directory.
     * 
     * @param directory local target directory
     * @param name the remote file name
     * @return the local file
     * @throws IOException if the name does not denote a file inside the directory
     */
    private static File resolveLocalFile( File directory, String name ) throws IOException {
        // A null directory means the process working directory. Canonical form removes "..", "."
        // and symbolic links before the comparison.
        File base = ( directory != null ? directory : new File( "" ) ).getCanonicalFile();
        File target = new File( base, name ).getCanonicalFile();
        // Path.startsWith compares whole name elements, so /data2/x is not inside /data. A name of
        // "" or "." resolves to the base itself and is rejected too. Example: base /data, name
        // "../etc/x" gives /etc/x, which throws.
        if( target.equals( base ) || !target.toPath().startsWith( base.toPath() ) ) {
            throw new IOException( "Invalid file name: " + name );
        }
        return target;
    }

    /**
     * Last step: disconnect the connection
     */
    public void disconnect() {
        // Errors while disconnecting are swallowed, so this cleanup step never throws.
        try {
            connector.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * prepare the remote directories with the path
     * 
     * @param filenameForResolve the resolved file name, may contain sub directories
     * 
     * @param path the base path on the server
     * @return the parts of the file name
     * @throws Exception if something goes wrong
     */
    private String[] prepareRemoteDirectories( String filenameForResolve, String path ) throws Exception {
        if (path == null) {
            path = "";
        }

        // A trailing slash, other than a lone root slash, is dropped so the joins below never produce "//".
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        // Splits on both '/' and '\'. Empty segments from leading or doubled separators are
        // skipped. The last element is always the file name and never becomes a directory.
        String[] fileName = filenameForResolve.split("[/\\\\]");

        for (int i = 0; i < fileName.length - 1; i++) {
            String part = fileName[i];
            if (!part.isEmpty()) {
                if (!path.isEmpty() && !path.endsWith("/")) {
                    path += "/";
                }
                path += part;
            }
        }

        // With no directory parts, the upload goes into the current working directory.
        if (path == null || path.trim().length() == 0) {
            return fileName;
        }
        StringTokenizer tok = new StringTokenizer(path, "/");

        // A leading slash starts from the server root; otherwise the walk is relative to the
        // current working directory.
        if (path.startsWith("/")) {
            connector.changeDirectory("/");
        }
        while (tok.hasMoreTokens()) {
            String dir = tok.nextToken();
            // Any failure to change directory is treated as "missing". If mkdir or the retry also
            // fails, that exception propagates.
            try {
                connector.changeDirectory(dir);
            } catch (Exception e) {
                // directory not exists
                connector.makeDirectory(dir);
                connector.changeDirectory(dir);
            }
        }
        return fileName;
    }

    /**
     * Request to stop the task
     */
    public void stopRequested() {
        // The flag is only checked at the start of each step, so a transfer already running is not
        // interrupted.
        stopped = true;
    }

    /**
     * @return true, if the stop flag is true
     */
    public boolean isStopRequested() {
        return stopped;
    }

    /**
     * Get a list of the files
     * 
     * @param remoteFile path to the folder
     * @return list of files
     * @throws Exception if something goes wrong
     */
    public List<FTPFile> listFiles( String remoteFile ) throws Exception {
        // After a stop the connection is closed and an empty list returned, which looks the same
        // as an empty folder.
        if (stopped) {
            connector.disconnect();
            return new ArrayList<>();
        }
        connector.changeDirectory(remoteFile);
        return connector.listFiles();
    }

}
