/*
 * Implements RemoteConnector over SSH with JSch. connect opens a Session and an "sftp" channel,
 * and every other method forwards to that ChannelSftp, so connect must come first. Directory
 * listings are converted into FTPFile objects, so callers can handle FTP and SFTP results the same
 * way.
 */
package com.inet.taskplanner.ftp.shared.connector;

import com.inet.taskplanner.ftp.TaskPlannerFtpServerPlugin;
import com.inet.taskplanner.ftp.shared.logger.JschLogger;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.net.ftp.FTPFile;

/**
 * An implementation of the RemoteConnector which delegates the call to an JSch SFTP channel.
 * 
 */
public class SftpConnector implements RemoteConnector {

    private Session session;

    private ChannelSftp channel;

    /**
     * Optional private key text, set through setIdentity before connect.
     */
    private String identity;

    static {
        // Installed once when the class loads, and applies to all JSch use in the process.
        com.jcraft.jsch.JSch.setLogger(new JschLogger());
    }

    @Override
    public void connect(String server, int port, String username, String password, boolean passiveMode) throws Exception {
        JSch jsch = new JSch();
        session = jsch.getSession(username, server, port);

        session.setConfig("StrictHostKeyChecking", "no");
        // A non-empty identity is added as private key material, with password used as its
        // passphrase. Otherwise the password is used for password authentication. passiveMode has
        // no effect here.
        if (identity != null && identity.length() > 0) {
            jsch.addIdentity("SFTP Identity " + username, identity.getBytes(), null, password == null ? null : password.getBytes());
        } else {
            session.setPassword(password);
        }

        session.connect();

        Channel channelInt = session.openChannel("sftp");
        channelInt.connect();
        channel = (ChannelSftp)channelInt;
        // UTF-8 is the default. The system property "sftp.encoding" can replace it, and a failure
        // to apply that value is logged without aborting connect.
        channel.setFilenameEncoding("UTF-8");
        try {
            String enc = System.getProperty("sftp.encoding");
            if (enc != null) {
                channel.setFilenameEncoding(enc);
            }
        } catch (Exception e) {
            TaskPlannerFtpServerPlugin.LOGGER.error(e);
        }
        channel.setPty(false);
    }

    @Override
    public void disconnect() {
        channel.exit();
        session.disconnect();
    }

    @Override
    public void changeDirectory(String path) throws Exception {
        channel.cd(path);
    }

    @Override
    public boolean isDirectory(String path) {
        try {
            // lstat does not follow symbolic links, so a link to a directory reports false. Any
            // SftpException, such as one for a missing path, also gives false.
            return channel.lstat(path).isDir();
        } catch (SftpException e) {
            TaskPlannerFtpServerPlugin.LOGGER.debug(e);
            return false;
        }
    }

    @Override
    public List<FTPFile> listFiles() throws Exception {
        List<FTPFile> files = new ArrayList<>();
        // Lists the current working directory, which changeDirectory sets.
        Vector<ChannelSftp.LsEntry> entries = channel.ls(channel.pwd());
        for (ChannelSftp.LsEntry entry : entries) {
            // Directory entries, including any "." or ".." entries, are skipped, so only
            // non-directory entries are returned.
            if (entry.getAttrs().isDir()) {
                continue;
            }
            // The seconds value is multiplied by 1000L so the product is a long. For example,
            // 1700000000 seconds becomes 1700000000000 ms, which would overflow in int arithmetic.
            Calendar cal = Calendar.getInstance();
            // SFTP modification times are given in seconds
            cal.setTime(new Date(entry.getAttrs().getMTime() * 1000L));

            FTPFile fTPFile = new FTPFile();
            fTPFile.setName(entry.getFilename());
            fTPFile.setSize(entry.getAttrs().getSize());
            // Every returned entry is typed as a plain file.
            fTPFile.setType(FTPFile.FILE_TYPE);
            fTPFile.setTimestamp(cal);
            fTPFile.setRawListing(entry.toString());
            files.add(fTPFile);
        }
        return files;
    }

    @Override
    public void makeDirectory(String path) throws Exception {
        channel.mkdir(path);
    }

    @Override
    public void upload(InputStream in, String remote) throws Exception {
        channel.put(in, remote);
    }

    @Override
    public void download(String remote, OutputStream out) throws Exception {
        channel.get(remote, out);
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    @Override
    public String getWorkingDirectory() throws Exception {
        return channel.pwd();
    }
}
