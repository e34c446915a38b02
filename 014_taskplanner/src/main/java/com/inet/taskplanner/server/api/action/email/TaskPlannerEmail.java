/*
 * Hands the parts of one outgoing mail to BaseEmail through overridden getters. Subject, message,
 * mode and file list are stored at construction and returned as they are. The To, CC and BCC
 * strings are parsed by getAddresses on every call, and the custom headers are rebuilt each time
 * from the application description and the current user. getSenderAddress exposes the configured
 * default sender as text.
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

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A mail based on {@link BaseEmail}. The mail can have several attachments using content types or use inlined text and
 * attachments.
 */
class TaskPlannerEmail extends BaseEmail
{
    private String subject;

    private String message;

    private String to;

    private String cc;

    private String bcc;

    private boolean html;

    private List<MailDataSource> files;

    /**
     * Constructor
     */
    TaskPlannerEmail( String subject, String message, String to, String cc, String bcc, boolean html,
                      List<MailDataSource> files )
    {
        this.subject = subject;
        this.message = message;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.html = html;
        this.files = files;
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
        // Addresses are parsed from the stored string on each call, with the plugin logger passed
        // to getAddresses.
        return getAddresses( to, TaskPlannerServerPlugin.LOGGER );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable InternetAddress[] getCc()
    {
        return getAddresses( cc, TaskPlannerServerPlugin.LOGGER );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable InternetAddress[] getBcc()
    {
        return getAddresses( bcc, TaskPlannerServerPlugin.LOGGER );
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
    protected @Nonnull Logger getLogger()
    {
        return TaskPlannerServerPlugin.LOGGER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Properties getHeaders()
    {
        ApplicationDescription desc = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        Properties headers = new Properties();
        // Adds product name and version headers taken from the application description.
        headers.put( "X-i-net-software-product", desc.getApplicationName() );
        headers.put( "X-i-net-software-product-version", desc.getVersion().toString() );
        headers.put( "X-i-net-software-sender", "i-net Task Planner" );
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // The username header is added only when a current user account exists.
        if( currentUserAccount != null )
        {
            headers.put( "X-i-net-software-username", currentUserAccount.getDisplayName() );
        }
        return headers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected @Nonnull String getMessageMime() throws MessagingException
    {
        // Returns "HTML" or "plain" depending on the html flag passed to the constructor.
        return html ? "HTML" : "plain";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected @Nullable MailDataSource[] getFiles() throws MessagingException
    {
        // The file list must not be null; an empty list yields an empty array.
        return files.toArray( new MailDataSource[files.size()] );
    }

    /**
     * Get the configured default sender address.
     * 
     * @return the default sender address or null if none is set.
     */
    static @Nullable String getSenderAddress()
    {
        // Reads the inherited PROPERTY_SENDER setting and returns null when no sender is set. The
        // factory shows this value as the sender field's hint.
        InternetAddress sender = PROPERTY_SENDER.get();
        return sender != null ? sender.toString() : null;
    }

}
