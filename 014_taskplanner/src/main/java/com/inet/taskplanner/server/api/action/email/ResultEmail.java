/*
 * Holds a subject, body, semicolon-separated recipient string, HTML flag and attachment list, all
 * given at construction, and hands them to BaseEmail through its protected getters. The recipient
 * string is parsed only when getTo is called, so a malformed address surfaces there as an
 * AddressException rather than in the constructor. Headers are rebuilt on every getHeaders call
 * from the application description and whichever user is current at that moment.
 */
package com.inet.taskplanner.server.api.action.email;

import com.inet.logging.Logger;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.MailDataSource;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

/**
 * Implementation to send email notifications in the context of the task planner.
 */
class ResultEmail extends BaseEmail {

    private String subject;

    private String message;

    private String to;

    private boolean html;

    private List<MailDataSource> files;

    /**
     * Constructor.
     *
     */
    ResultEmail( String subject, String message, String to, boolean html, List<MailDataSource> files )
    {
        this.subject = subject;
        this.message = message;
        this.to = to;
        this.html = html;
        this.files = files;
    }

    private static InternetAddress[] parseAddresses( String value ) throws AddressException
    {
        if( value == null )
        {
            return new InternetAddress[0];
        }
        List<String> addresses = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer( value, ";" );
        while( st.hasMoreTokens() )
        {
            addresses.add( st.nextToken().trim() );
        }
        int count = addresses.size();
        InternetAddress[] addressArray = new InternetAddress[count];

        for( int i = 0; i < count; i++ )
        {
            addressArray[i] = new InternetAddress( addresses.get( i ), true );
        }
        return addressArray;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSubject() throws MessagingException
    {
        return subject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected InternetAddress[] getTo() throws MessagingException
    {
        // The stored string is parsed again on every call, so repeated calls return new arrays.
        return parseAddresses( to );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getMessage() throws MessagingException
    {
        return message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Logger getLogger()
    {
        return TaskPlannerServerPlugin.LOGGER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Properties getHeaders()
    {
        // Application name and version come from the plugin manager's registered
        // ApplicationDescription, so one must be registered when headers are built.
        ApplicationDescription appDescription =
            ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        Properties headers = new Properties();
        headers.put( "X-examplevendor-product", appDescription.getApplicationName() );
        headers.put( "X-examplevendor-product-version", appDescription.getVersion().toString() );
        headers.put( "X-examplevendor-sender", "examplevendor Task Planner" );
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // The username header is added only when a current user account is available, and it
        // carries that user's display name.
        if( currentUserAccount != null )
        {
            headers.put( "X-examplevendor-username", currentUserAccount.getDisplayName() );
        }
        return headers;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    protected String getMessageMime() throws MessagingException
    {
        // A true flag maps to the subtype "HTML" and a false flag to "plain".
        return html ? "HTML" : "plain";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MailDataSource[] getFiles() throws MessagingException
    {
        // The constructor's files list must be non-null, since this calls size and toArray on it
        // directly.
        return files.toArray( new MailDataSource[files.size()] );
    }
}
