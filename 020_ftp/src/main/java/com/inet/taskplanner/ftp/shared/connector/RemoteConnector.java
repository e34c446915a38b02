/*
 * Lets callers drive FTP, FTPS or SFTP through one API that reports listings as FTPFile. The
 * caller connects first, then works relative to the remote working directory: listFiles takes no
 * path and lists the current directory.
 */
package com.inet.taskplanner.ftp.shared.connector;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Connector interface to hide the implementation of connection.
 * 
 */
public interface RemoteConnector {

    void connect(String server, int port, String username, String password, boolean passiveMode) throws Exception;

    void disconnect();

    void changeDirectory(String path) throws Exception;

    String getWorkingDirectory() throws Exception;

    List<FTPFile> listFiles() throws Exception;

    /**
     * Reports any failure as false instead of throwing.
     */
    boolean isDirectory(String path);

    void makeDirectory(String path) throws Exception;

    void upload(InputStream in, String remote) throws Exception;

    void download(String remote, OutputStream out) throws Exception;

}
