/*
 * Wraps an FTPClient or FTPSClient as a RemoteConnector and turns the server's error replies into
 * IOExceptions. connect registers a ReplyMonitor on the client, which records the text of the
 * latest 4xx or 5xx reply on the control channel. Each later operation clears that record, calls
 * the client, then asks the monitor to throw if an error reply arrived in between. connect must
 * run before any other method, because the monitor is created there.
 */
package com.inet.taskplanner.ftp.shared.connector;

import com.inet.taskplanner.ftp.TaskPlannerFtpServerPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * An implementation of the RemoteConnector which delegates the call to an FTPClient.
 * 
 */
public class FtpConnector implements RemoteConnector {

    private FTPClient client;

    /**
     * Created fresh on each connect and null until then.
     */
    private ReplyMonitor replyMonitor;

    /**
     * Create a new FtpConnector.
     * 
     * @param client {@link FTPClient}
     */
    public FtpConnector(FTPClient client) {
        this.client = client;
    }

    @Override
    public void connect(String server, int port, String username, String password, boolean passiveMode) throws Exception {
        replyMonitor = new ReplyMonitor();
        client.addProtocolCommandListener(replyMonitor);
        // UTF-8 is set for data and control encoding before connecting, so the encoding is in
        // place from the server's first reply.
        client.setCharset(StandardCharsets.UTF_8);
        client.setAutodetectUTF8(true);
        client.setControlEncoding(StandardCharsets.UTF_8.displayName());

        client.connect(server, port);
        // An error reply whose text contains "530" is cleared here and not thrown, so connect goes
        // on to login. Any other recorded error reply aborts connect with an IOException.
        replyMonitor.checkReply("530");

        if (client instanceof FTPSClient) { //Set buffer size and protection mode 
            FTPSClient sslClient = (FTPSClient)client;
            // PBSZ 0 and PROT P ask the server to protect the data channel as well as the control
            // channel.
            sslClient.execPBSZ(0);
            sslClient.execPROT("P");
        }

        if (passiveMode) {
            client.enterLocalPassiveMode();
        } else {
            client.enterLocalActiveMode();
        }

        // A null username logs in as "anonymous" with an empty password.
        boolean success = (username != null ? client.login(username, password) : client.login("anonymous", ""));
        if (!success) {
            // Throws only if the monitor recorded an error reply. Otherwise a false login result
            // passes without an exception.
            replyMonitor.checkReply();
        }
        // Binary type transfers the bytes unchanged, with no line-ending conversion.
        client.setFileType(FTPClient.BINARY_FILE_TYPE);
    }

    @Override
    public void disconnect() {
        // Errors from logout, disconnect or the final reply check are all swallowed. The finally
        // closes the socket even when logout throws.
        try {
            try {
                client.logout();
            } finally {
                client.disconnect();
            }
            replyMonitor.checkReply();
        } catch (Exception ex) {
            //Ignore that.
        }
    }

    @Override
    public void changeDirectory(String path) throws Exception {
        // Clearing first means only replies to this command can fail it, not an error left over
        // from an earlier call.
        replyMonitor.clearError();
        client.changeWorkingDirectory(path);
        replyMonitor.checkReply();
    }

    @Override
    public List<FTPFile> listFiles() throws Exception {
        replyMonitor.clearError();
        FTPFile[] files = client.listFiles();
        replyMonitor.checkReply();
        // Arrays.asList returns a fixed-size list backed by the array.
        return Arrays.asList(files);
    }

    @Override
    public void makeDirectory(String path) throws Exception {
        replyMonitor.clearError();
        client.makeDirectory(path);
        replyMonitor.checkReply();
    }

    @Override
    public void upload(InputStream inputStream, String path) throws Exception {
        replyMonitor.clearError();
        client.storeFile(path, inputStream);
        replyMonitor.checkReply();
    }

    @Override
    public void download(String path, OutputStream out) throws Exception {
        replyMonitor.clearError();
        client.retrieveFile(path, out);
        replyMonitor.checkReply();
    }

    @Override
    public boolean isDirectory(String path) {
        replyMonitor.clearError();
        try {
            String dir = client.printWorkingDirectory();
            // Changes into path and, only if that succeeds, back to the original directory, so a
            // successful check leaves the working directory unchanged. For a missing path the CWD
            // gets an error reply and returns false. The monitor records the reply and checkReply
            // throws; the IOException is logged at debug level and false is returned.
            boolean exists = client.changeWorkingDirectory(path) && client.changeWorkingDirectory(dir);
            replyMonitor.checkReply();
            return exists;
        } catch (IOException e) {
            TaskPlannerFtpServerPlugin.LOGGER.debug(e);
        }
        return false;
    }

    @Override
    public String getWorkingDirectory() throws Exception {
        replyMonitor.clearError();
        String dir = client.printWorkingDirectory();
        replyMonitor.checkReply();
        return dir;
    }

    /**
     * Monitor the communication over the control channel.
     */
    private class ReplyMonitor implements ProtocolCommandListener {

        private String errorMessage;

        @Override
        public void protocolCommandSent(ProtocolCommandEvent event) {
            // Nothing to do
        }

        @Override
        public void protocolReplyReceived(ProtocolCommandEvent event) {
            int replyCode = event.getReplyCode();
            // Records only 4xx and 5xx replies; 1xx and 3xx intermediate replies are ignored. Each
            // new error overwrites the one before it.
            if (!FTPReply.isPositiveCompletion(replyCode) && replyCode >= 400) {
                errorMessage = event.getMessage();
            }
        }

        private void checkReply() throws IOException {
            checkReply(null);
        }

        private void checkReply(String allowedError) throws IOException {
            if (errorMessage != null) {
                // A substring test on the whole reply text: "530 Login incorrect." matches "530".
                if (allowedError != null && errorMessage.contains(allowedError)) {
                    clearError(); //Remove the error because it was allowed.
                } else {
                    throw new IOException(errorMessage);
                }
            }
        }

        private void clearError() {
            errorMessage = null;
        }
    }
}
