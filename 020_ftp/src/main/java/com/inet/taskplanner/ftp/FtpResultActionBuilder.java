package com.inet.taskplanner.ftp;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.ftp.shared.FtpResultDefinition;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.SuppressFBWarnings;

/**
 * Allows the definition of FTP connections via api
 * 
 */
@PublicApi
public class FtpResultActionBuilder
{

    /**
     * Collects the definition properties; a later call with the same key overwrites the earlier
     * value, so the last setter call wins.
     */
    private Map<String, String> properties = new HashMap<>();

    /**
     * Create FTP connection builder with the default protocol and ports
     * 
     * @return a new builder
     */
    public static FtpResultActionBuilder createFTPConnection()
    {
        // Each protocol keeps its own port key (ftp 21, ftps 990, sftp 22), so changing only the
        // protocol later still gives that protocol's default port.
        FtpResultActionBuilder builder = new FtpResultActionBuilder();
        builder.properties.put("protocol", "ftp");
        builder.properties.put("portftp", "21");
        builder.properties.put("portftps", "990");
        builder.properties.put("portsftp", "22");
        return builder;
    }

    /**
     * Set the server URL
     * 
     * @param serverURL to results handler will publish to
     * @return this for chaining
     */
    public FtpResultActionBuilder setServerURL( String serverURL )
    {
        properties.put("server", serverURL);
        return this;
    }

    /**
     * Set the user login information
     * 
     * @param username of the FTP account
     * @param password of the FTP account
     * @return this for chaining
     */
    public FtpResultActionBuilder setUserLogin( String username, String password )
    {
        properties.put("username", username);
        properties.put("password", password);
        // The credentials and the login type are written together; setAnonymousLogin overwrites
        // all three keys, and so does this method.
        properties.put("logintype", FtpResultDefinition.LoginType.USER_PASSWORD.toString());
        return this;
    }

    /**
     * Set an anonymous user login
     * 
     * @return this for chaining
     */
    @SuppressFBWarnings(value = "HARD_CODE_PASSWORD", justification = "An empty password is used for anonymous logins")
    public FtpResultActionBuilder setAnonymousLogin()
    {
        properties.put("username", "anonymous");
        properties.put("password", "");
        properties.put("logintype", FtpResultDefinition.LoginType.ANONYMOUS.toString());
        return this;
    }

    /**
     * Set the server path to the folder that the file should be uploaded to
     * 
     * @param serverPath to upload the result to
     * @return this for chaining
     */
    public FtpResultActionBuilder setServerPath( String serverPath )
    {
        properties.put("path", serverPath);
        return this;
    }

    /**
     * Set the server port for all protocols.
     *
     * @param serverPort The port to set.
     * @return this for chaining.
     */
    public FtpResultActionBuilder setServerPort( int serverPort )
    {
        // All three port keys get the same value, so the port applies whichever protocol is set,
        // before or after this call.
        properties.put("portftp", String.valueOf(serverPort));
        properties.put("portsftp", String.valueOf(serverPort));
        properties.put("portftps", String.valueOf(serverPort));
        return this;
    }

    /**
     * @param securityType the security type for the connection (for example "SFTP" or "FTPS")
     * @return this for chaining
     */
    public FtpResultActionBuilder setServerProtocol( String securityType )
    {
        // Only sftp, ftps and ftpes are accepted, in any case, and stored in lower case; null or
        // any other value falls back to "ftp".
        if( securityType != null
                && (securityType.equalsIgnoreCase("sftp")
                        || securityType.equalsIgnoreCase("ftps")
                        || securityType.equalsIgnoreCase("ftpes")) )
        {
            properties.put("protocol", securityType.toLowerCase());
        }
        else
        {
            properties.put("protocol", "ftp");
        }
        return this;
    }

    /**
     * Sets the format for the filename of the file to be uploaded to the FTP
     * 
     * @param fileNameFormat the format of the filename
     * @return this for chaining
     */
    public FtpResultActionBuilder setFileNameFormat( String fileNameFormat )
    {
        properties.put("filenameformat", fileNameFormat);
        return this;
    }

    /**
     * Creates the {@link ResultActionDefinition} with the given definitions set
     * 
     * @return the created {@link ResultActionDefinition}
     */
    public ResultActionDefinition create()
    {
        // "result.ftp" must match the extension name of FtpResultActionFactory for the definition
        // to be handled by it.
        ResultActionDefinition definition = new ResultActionDefinition("result.ftp");
        // Copies only the keys that were set; a value that was never set, such as the server or
        // path, is absent from the definition.
        for( String key : properties.keySet() )
        {
            definition.setProperty(key, properties.get(key));
        }
        return definition;
    }

}
