/*
 * Wraps a subject, body, semicolon-separated recipient string, HTML flag and attachment list as a
 * BaseEmail, handing each value back through the overridden getters that the base class calls
 * while building the mail. All fields are set once in the constructor. Recipients are parsed again
 * on every getTo call rather than cached, and headers are built when getHeaders is called, from
 * the plugin manager's application description and the account of the current user.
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
 * Email that is sent by the email result action.
 *
 */
class EmailMessage extends BaseEmail
{

    private String subject;

    private String message;

    private String recipients;

    private boolean html;

    private List<MailDataSource> files;

    /**
     * @param subject of the email
     * @param message of the email
     * @param recipients a semicolons separated list of the email receivers
     * @param html if true, then the message is html
     * @param files attachments
     */
    EmailMessage( String subject, String message, String recipients, boolean html, List<MailDataSource> files )
    {
        this.subject = subject;
        this.message = message;
        this.recipients = recipients;
        this.html = html;
        this.files = files;
    }

    private static InternetAddress[] parseAddresses( String str ) throws AddressException
    {
        if( str == null )
        {
            return new InternetAddress[0];
        }

        List<String> recipients = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer( str, ";" );
        while( st.hasMoreTokens() )
        {
            recipients.add( st.nextToken().trim() );
        }

        int recipientSize = recipients.size();
        InternetAddress[] receivers = new InternetAddress[recipientSize];
        for( int i = 0; i < recipientSize; i++ )
        {
            receivers[i] = new InternetAddress( recipients.get( i ), true );
        }
        return receivers;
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
        // The recipient string is parsed on each call, so a parse failure surfaces here as an
        // AddressException, which is a MessagingException.
        return parseAddresses( recipients );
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
        // The product name and version headers come from the single ApplicationDescription
        // instance registered with the plugin manager.
        ApplicationDescription appDescription =
            ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        Properties headers = new Properties();
        headers.put( "X-i-net-software-product", appDescription.getApplicationName() );
        headers.put( "X-i-net-software-product-version", appDescription.getVersion().toString() );
        headers.put( "X-i-net-software-sender", "i-net Task Planner" );
        // The username header is added only when a current user account exists; otherwise the
        // headers contain just the product and sender entries.
        UserAccount current = UserManager.getInstance().getCurrentUserAccount();
        if( current != null )
        {
            headers.put( "X-i-net-software-username", current.getDisplayName() );
        }
        return headers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    protected String getMessageMime() throws MessagingException
    {
        // Only a subtype word is returned, chosen by the HTML flag, never a full MIME type string.
        return html ? "HTML" : "plain";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MailDataSource[] getFiles() throws MessagingException
    {
        // The attachment list must not be null. An empty list gives an empty array.
        return files.toArray( new MailDataSource[files.size()] );
    }
}
