/*
 * Supplies the subject, body, address lists, body format, attachments, logger and extra headers
 * that the base mail class uses to build and send a message. All values come from the constructor.
 * SendEmailAction creates one per send. Address fields are kept as text and parsed into internet
 * addresses only when requested, through the inherited helper with the plugin logger. Headers name
 * the product, its version and the task planner as sender, plus the current user's display name
 * when an account is present.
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
 * Implementation of {@link BaseEmail}.
 */
class TaskPlannerEmail extends BaseEmail
{

    private String subject;

    private String message;

    private String toAddresses;

    private String ccAddresses;

    private String bccAddresses;

    private boolean html;

    /**
     * Stored as passed in, so it is the caller's list.
     */
    private List<MailDataSource> files;

    /**
     * Create a new instance
     * 
     * @param subject the subject
     * @param message the message
     * @param toAddresses the addresses
     * @param ccAddresses optional addresses
     * @param bccAddresses optional addresses
     * @param html true, if the message is HTML
     * @param files optional files
     */
    TaskPlannerEmail( String subject, String message, String toAddresses, String ccAddresses, String bccAddresses,
                      boolean html, List<MailDataSource> files )
    {
        this.subject = subject;
        this.message = message;
        this.toAddresses = toAddresses;
        this.ccAddresses = ccAddresses;
        this.bccAddresses = bccAddresses;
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
        // The address text is parsed only when asked for, with problems reported through the
        // plugin logger.
        return getAddresses( toAddresses, TaskPlannerServerPlugin.LOGGER );
    }

    @Override
    @Nullable
    public InternetAddress[] getCc()
    {
        return getAddresses( ccAddresses, TaskPlannerServerPlugin.LOGGER );
    }

    @Override
    @Nullable
    public InternetAddress[] getBcc()
    {
        return getAddresses( bccAddresses, TaskPlannerServerPlugin.LOGGER );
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
    @Nonnull
    @Override
    protected Logger getLogger()
    {
        return TaskPlannerServerPlugin.LOGGER;
    }

    @Override
    protected Properties getHeaders()
    {
        ApplicationDescription applicationDescription =
                ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        // A fresh header set is built on each call.
        Properties headers = new Properties();
        headers.put( "X-i-net-software-product", applicationDescription.getApplicationName() );
        headers.put( "X-i-net-software-product-version", applicationDescription.getVersion().toString() );
        headers.put( "X-i-net-software-sender", "i-net Task Planner" );
        UserAccount userAddress = UserManager.getInstance().getCurrentUserAccount();
        // Without a current user account the username header is left out.
        if( userAddress != null )
        {
            headers.put( "X-i-net-software-username", userAddress.getDisplayName() );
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
        // Chooses the body format from the flag set at construction.
        return html ? "HTML" : "plain";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    protected MailDataSource[] getFiles() throws MessagingException
    {
        // A null list means the message has no attachments at all.
        if( files == null )
        {
            return null;
        }
        // Returns an array of the list's entries at the time of the call.
        return files.toArray( new MailDataSource[files.size()] );
    }

    @Nullable
    static String getSenderAddress()
    {
        // Reads the sender held in the inherited property and returns its text form, or null when
        // none is set.
        InternetAddress address = PROPERTY_SENDER.get();
        return address != null ? address.toString() : null;
    }

}
