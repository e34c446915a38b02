package com.inet.taskplanner.server.api.action;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.TaskPlannerServerPlugin;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import javax.annotation.Nonnull;

/**
 * This class can create a definition for an email result action.
 *
 */
@PublicApi
public class EmailResultActionBuilder
{

    /**
     * The constructor always overwrites subject, message and receiver, so these empty defaults
     * only matter while it runs; create() never sees null for them.
     */
    private String subject = "";

    private String message = "";

    private String receiver = "";

    /**
     * The default attachment name uses only the filename placeholder, unlike the file system
     * builder's default, which adds date and time.
     */
    private String filenameFormat = "[filename]";

    private boolean attachFiles = true;

    /**
     * Constructor for a new email result action builder.
     * 
     * @param subject for the email
     * @param message for the email
     * @param receiver primary of the email
     * 
     */
    public EmailResultActionBuilder( String subject, String message, String... receiver )
    {
        // Runs in this order, so a null subject fails before any receiver address is checked; each
        // exception propagates out of the constructor.
        withSubject( subject ).withMessage( message ).withReceiver( receiver );
    }

    /**
     * @param subject for the email
     * @return the builder
     */
    public EmailResultActionBuilder withSubject( @Nonnull String subject )
    {
        if( subject == null )
        {
            throw new IllegalArgumentException( "subject cannot be null" );
        }
        this.subject = subject;
        return this;
    }

    /**
     * @param message for the email
     * @return the builder
     */
    public EmailResultActionBuilder withMessage( @Nonnull String message )
    {
        if( message == null )
        {
            throw new IllegalArgumentException( "message cannot be null" );
        }
        this.message = message;
        return this;
    }

    /**
     * @param receiver of the email
     * @return the builder
     */
    public EmailResultActionBuilder withReceiver( @Nonnull String... receiver )
    {
        if( receiver == null )
        {
            throw new IllegalArgumentException( "receiver cannot be null" );
        }
        for( String address : receiver )
        {
            try
            {
                // Strict parsing is used only to validate; the parsed address is discarded and the
                // original string is kept.
                new InternetAddress( address, true );
            }
            catch( AddressException e )
            {
                throw new IllegalArgumentException(
                    TaskPlannerServerPlugin.MSG.getMsg( "result.email.error.notValidAddress", address, e.getMessage() ) );
            }
        }
        this.receiver = String.join( ";", receiver );
        return this;
    }

    /**
     * Set if the result file should be attached to the email.
     * 
     * @param attachFiles if true send result files as attachments, otherwise ignore them in the email.
     * @return the builder
     * @deprecated Use {@link #withAttachedFiles(boolean)} instead. The name was renamed because it was misspelled.
     */
    @Deprecated
    public EmailResultActionBuilder withAttachendFiles( boolean attachFiles )
    {
        this.attachFiles = attachFiles;
        return this;
    }

    /**
     * Set if the result file should be attached to the email.
     * 
     * @param attachFiles if true send result files as attachments, otherwise ignore them in the email.
     * @return the builder
     */
    public EmailResultActionBuilder withAttachedFiles( boolean attachFiles )
    {
        // Delegates to the deprecated setter so both names set the same flag.
        return withAttachendFiles( attachFiles );
    }

    /**
     * @param filenameFormat format for the name of the attached file
     * @return the builder
     */
    public EmailResultActionBuilder withFilenameFormat( @Nonnull String filenameFormat )
    {
        if( filenameFormat == null || filenameFormat.isEmpty() )
        {
            throw new IllegalArgumentException( "filenameFormat cannot be null or empty" );
        }
        this.filenameFormat = filenameFormat;
        return this;
    }

    /**
     * Create actual result action definition with all given data.
     * 
     * @return the result action definition
     */
    public ResultActionDefinition create()
    {
        // The property keys must match what the "result.email" factory reads; the attach flag is
        // stored as "true" or "false".
        ResultActionDefinition resultActionDefinition = new ResultActionDefinition( "result.email" );
        resultActionDefinition.setProperty( "prop_attach_files", String.valueOf( attachFiles ) );
        resultActionDefinition.setProperty( "prop_message", message );
        resultActionDefinition.setProperty( "prop_subject", subject );
        resultActionDefinition.setProperty( "prop_receiver", receiver );
        resultActionDefinition.setProperty( "filenameformat", filenameFormat );

        return resultActionDefinition;
    }
}
