/*
 * Describes, checks and builds the e-mail result action from one set of string properties.
 * getInformation builds the configuration form, in which two fields share PROP_MESSAGE and the
 * plain-text flag decides which one is shown. validate collects every problem in the stored values
 * into a single ValidationException. createInstanceFrom turns the same keys into an
 * EmailResultAction. getSupportedFlavors derives the accepted result flavors from the attach flag
 * and the message text. isAutoResolvePlaceholders returns false, and patchDefinitionProperties
 * resolves the message placeholders itself in two passes.
 */
package com.inet.taskplanner.server.api.action.email;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.DisableCondition;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.FilenameField;
import com.inet.taskplanner.server.api.field.HtmlTextAreaField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.field.VisibleCondition;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory to create a {@link EmailResultAction} instance
 */
@PublicApi
public class EmailResultActionFactory extends ResultActionFactory<EmailResultAction>
{
    /**
     * Name of this factory
     */
    public static final String EXTENSION_NAME = "result.email";

    /**
     * Property key for the subject
     */
    public static final String PROP_SUBJECT = "prop_subject";

    /**
     * Property key for a flag whether the message is plain text or HTML
     */
    public static final String PROP_PLAINTEXT = "prop_plaintext";

    /**
     * Property key for the message body
     */
    public static final String PROP_MESSAGE = "prop_message";

    /**
     * Property key for the receiver(s)
     */
    public static final String PROP_RECEIVER = "prop_receiver";

    /**
     * Property key for the CC receiver(s)
     */
    public static final String PROP_CC = "prop_cc";

    /**
     * Property key for the BCC receiver(s)
     */
    public static final String PROP_BCC = "prop_bcc";

    /**
     * Property key a flag whether job results should be added as attachment
     */
    public static final String PROP_ATTACH_FILES = "prop_attach_files";

    /**
     * If job results are attached to the mail all files will have this name and an index will be appended.
     */
    public static final String PROPERTY_FILENAME_FORMAT = "filenameformat";

    /**
     * Property key for the user account sender mail address.
     */
    public static final String PROP_SENDER = "prop_sender";

    /**
     * Matches an opening brace, any run of characters other than a closing brace, then a closing
     * brace, such as "{user.email}" or "{}". Because validateAddresses uses find(), a match
     * anywhere in a token, as in "x{a}y", causes the whole token to be skipped.
     */
    private final static Pattern placeholderPattern = Pattern.compile( "\\{[^}]*\\}" );

    /**
     * Constructor
     */
    public EmailResultActionFactory()
    {
        super( EXTENSION_NAME );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultActionInfo getInformation( @Nullable GUID taskId )
    {
        String name = TaskPlannerServerPlugin.MSG.getMsg( "result.email.name" );
        String description = TaskPlannerServerPlugin.MSG.getMsg( "result.email.description" );
        URL iconURL = getClass().getResource( "/com/inet/taskplanner/server/api/action/email/email.png" );
        String helpKey = "taskplanner.action.email";

        List<Field> propertyDefinitions = new ArrayList<>();

        // Fields are shown in the order they are added to this list.
        TextField textField = new TextField( PROP_RECEIVER, TaskPlannerServerPlugin.MSG.getMsg( "result.email.recipient" ) );
        propertyDefinitions.add( textField );
        TextField cc = new TextField( PROP_CC, TaskPlannerServerPlugin.MSG.getMsg( "result.email.cc" ) );
        propertyDefinitions.add( cc );
        TextField bcc = new TextField( PROP_BCC, TaskPlannerServerPlugin.MSG.getMsg( "result.email.bcc" ) );
        propertyDefinitions.add( bcc );
        TextField senderField = new TextField( PROP_SENDER, TaskPlannerServerPlugin.MSG.getMsg( "result.email.sender" ) );
        // The hint is the configured default sender address, or null when none is configured.
        senderField.setPlaceholder( TaskPlannerEmail.getSenderAddress() );
        propertyDefinitions.add( senderField );
        propertyDefinitions.add( new TextField( PROP_SUBJECT, TaskPlannerServerPlugin.MSG.getMsg( "result.email.subject" ) ) );
        BooleanField plainTextField =
            new BooleanField( PROP_PLAINTEXT, TaskPlannerServerPlugin.MSG.getMsg( "result.email.plaintext" ) );
        // The default is "false", so the HTML message field below is visible at first and the
        // plain one is hidden.
        plainTextField.setValue( "false" );
        propertyDefinitions.add( plainTextField );

        // Both message fields store under PROP_MESSAGE. Their visibility conditions test the
        // plain-text flag for opposite values, so only one is shown at a time. Only the plain
        // field is given "[jobresult]" as its default text.
        TextAreaField plainMsgField =
            new TextAreaField( PROP_MESSAGE, TaskPlannerServerPlugin.MSG.getMsg( "result.email.message" ) );
        List<FieldCondition> plainTextConditions = new ArrayList<>();
        plainTextConditions.add( VisibleCondition.visible( plainTextField, FieldCondition.OP.equals, "true" ) );
        plainMsgField.setConditions( plainTextConditions );
        plainMsgField.setValue( "[jobresult]" );
        propertyDefinitions.add( plainMsgField );

        HtmlTextAreaField htmlMsgField =
            new HtmlTextAreaField( PROP_MESSAGE, TaskPlannerServerPlugin.MSG.getMsg( "result.email.message" ) );
        List<FieldCondition> htmlTextConditions = new ArrayList<>();
        htmlTextConditions.add( VisibleCondition.visible( plainTextField, FieldCondition.OP.equals, "false" ) );
        htmlMsgField.setConditions( htmlTextConditions );
        propertyDefinitions.add( htmlMsgField );

        BooleanField attachField =
            new BooleanField( PROP_ATTACH_FILES, TaskPlannerServerPlugin.MSG.getMsg( "result.email.attach_files" ) );
        propertyDefinitions.add( attachField );

        FilenameField filenameField =
            new FilenameField( PROPERTY_FILENAME_FORMAT, TaskPlannerServerPlugin.MSG.getMsg( "result.email.filenameformat" ) );
        filenameField.setValue( "[filename]" );
        List<FieldCondition> attachConditions = new ArrayList<>();
        // The filename format stays disabled unless the attach flag equals "true".
        attachConditions.add( DisableCondition.disabled( attachField, FieldCondition.OP.notequal, "true" ) );
        filenameField.setConditions( attachConditions );
        propertyDefinitions.add( filenameField );

        // These are the placeholder names offered for this action.
        List<String> placeholder = new ArrayList<>();
        placeholder.add( "jobresult" );
        placeholder.add( "filename" );
        placeholder.add( "date" );
        placeholder.add( "time" );

        return new ResultActionInfo( getExtensionName(), name, description, iconURL, helpKey, propertyDefinitions,
                                     placeholder );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("ThrowInsideCatchBlockWhichIgnoresCaughtException")
    public void validate( @Nonnull ResultActionDefinition propertyValues, @Nullable GUID taskID )
        throws ValidationException
    {
        // Messages are gathered rather than thrown one by one, so a single ValidationException at
        // the end reports every problem together.
        List<String> errors = new ArrayList<>();

        String subject = propertyValues.getProperty( PROP_SUBJECT );
        String message = propertyValues.getProperty( PROP_MESSAGE );
        String to = propertyValues.getProperty( PROP_RECEIVER );
        String format = propertyValues.getProperty( PROPERTY_FILENAME_FORMAT );

        // Subject, message and receiver are required. A value counts as blank when it is null or
        // contains only whitespace.
        addIfBlank( subject, errors, () -> TaskPlannerServerPlugin.MSG.getMsg( "result.email.error.noSubject" ) );
        addIfBlank( message, errors, () -> TaskPlannerServerPlugin.MSG.getMsg( "result.email.error.noMessage" ) );
        addIfBlank( to, errors, () -> TaskPlannerServerPlugin.MSG.getMsg( "result.email.error.noReceiver" ) );

        // Receiver addresses are parsed only when hasPlaceholderSet returns false for them. A null
        // receiver gets only the noReceiver message, because validateAddresses does nothing for
        // null.
        if( !hasPlaceholderSet( to, taskID ) )
        {
            validateAddresses( to, errors );
        }

        String cc = propertyValues.getProperty( PROP_CC );
        // CC is optional: a null or blank value skips address checking entirely.
        if( cc != null && !cc.isBlank() )
        {
            if( !hasPlaceholderSet( cc, taskID ) )
            {
                validateAddresses( cc, errors );
            }
        }

        String bcc = propertyValues.getProperty( PROP_BCC );
        // BCC follows the same optional rule as CC.
        if( bcc != null && !bcc.isBlank() )
        {
            if( !hasPlaceholderSet( bcc, taskID ) )
            {
                validateAddresses( bcc, errors );
            }
        }

        // Boolean.parseBoolean accepts "true" in any case and treats null or any other text as
        // false. The filename format is therefore required only when attaching is switched on.
        if( Boolean.parseBoolean( propertyValues.getProperty( PROP_ATTACH_FILES ) ) )
        {
            addIfBlank( format, errors, () -> TaskPlannerServerPlugin.MSG.getMsg( "result.email.error.nofilenameformat" ) );
        }

        if( !errors.isEmpty() )
        {
            throw new ValidationException( errors );
        }
    }

    /**
     * Takes the message as a Supplier, so the localized text is looked up only when the value
     * really is blank.
     */
    private void addIfBlank( String value, List<String> errors, Supplier<String> msgFactory )
    {
        if( value == null || value.trim().isEmpty() )
        {
            errors.add( msgFactory.get() );
        }
    }

    private void validateAddresses( String addresses, List<String> errors )
    {
        if( addresses != null )
        {
            String[] tokens = addresses.split( ";" );
            for( String token : tokens )
            {
                token = token.trim();
                if( !placeholderPattern.matcher( token ).find() )
                {
                    try
                    {
                        // The address object is built only to parse the token with strict syntax
                        // checking on. An AddressException marks the token as invalid.
                        InternetAddress address = new InternetAddress( token, true );
                    }
                    catch( AddressException e )
                    {
                        TaskPlannerServerPlugin.LOGGER.debug( e );
                        // Both the bad token and the parser's message are HTML-encoded before they
                        // are passed as arguments to the localized error text.
                        errors.add( TaskPlannerServerPlugin.MSG.getMsg( "result.email.error.notValidAddress", new Object[]{
                                                                                                                            StringFunctions.encodeHTML( token,
                                                                                                                                                        false ),
                                                                                                                            StringFunctions.encodeHTML( e.getMessage(),
                                                                                                                                                        false )} ) );
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected EmailResultAction createInstanceFrom( @Nullable ResultActionDefinition propertyValues,
                                                    @Nullable GUID taskId )
    {
        // Reads the same keys that validate checks; no checking is repeated here.
        String subject = propertyValues.getProperty( PROP_SUBJECT );
        String message = propertyValues.getProperty( PROP_MESSAGE );
        String to = propertyValues.getProperty( PROP_RECEIVER );
        String cc = propertyValues.getProperty( PROP_CC );
        String bcc = propertyValues.getProperty( PROP_BCC );
        String atachFiles = propertyValues.getProperty( PROP_ATTACH_FILES );
        String filenameformat = propertyValues.getProperty( PROPERTY_FILENAME_FORMAT );
        String sender = propertyValues.getProperty( PROP_SENDER );
        // The plain-text flag is negated, so a missing value or anything other than "true" in any
        // case gives an HTML mail. This matches the form default of "false".
        boolean html = !Boolean.valueOf( propertyValues.getProperty( PROP_PLAINTEXT ) );

        // The constructor takes its arguments in a different order from the property reads (to,
        // message, subject, ...), so keep both in line when either changes.
        return new EmailResultAction( to, message, subject, cc, bcc, Boolean.parseBoolean( atachFiles ),
                                      filenameformat, sender, html );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary( @Nullable ResultActionDefinition propertyValues )
    {
        // The summary always has four entries, in the order recipient, cc, bcc, subject. Values
        // are passed as stored and may be null.
        List<SummaryEntry> entries = new ArrayList<>();
        entries.add( new SummaryEntry( TaskPlannerServerPlugin.MSG.getMsg( "result.email.recipient" ),
                                       propertyValues.getProperty( PROP_RECEIVER ) ) );
        entries.add( new SummaryEntry( TaskPlannerServerPlugin.MSG.getMsg( "result.email.cc" ),
                                       propertyValues.getProperty( PROP_CC ) ) );
        entries.add( new SummaryEntry( TaskPlannerServerPlugin.MSG.getMsg( "result.email.bcc" ),
                                       propertyValues.getProperty( PROP_BCC ) ) );
        entries.add( new SummaryEntry( TaskPlannerServerPlugin.MSG.getMsg( "result.email.subject" ),
                                       propertyValues.getProperty( PROP_SUBJECT ) ) );
        return new SummaryInfo( entries );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition )
    {
        // With no definition, all three flavors are returned in a fixed-size list.
        if( definition == null )
        {

            return Arrays.asList( ResultFlavor.FILE, ResultFlavor.NONE, ResultFlavor.TEXT );
        }
        ArrayList<ResultFlavor> flavors = new ArrayList<ResultFlavor>();
        // NONE is always accepted. FILE is added only when attaching is switched on, and TEXT only
        // when the message contains the literal "[jobresult]". For example, attach "true" with
        // message "See {date}" gives [NONE, FILE].
        flavors.add( ResultFlavor.NONE );
        String messageContent = definition.getProperty( PROP_MESSAGE );
        if( Boolean.parseBoolean( definition.getProperty( PROP_ATTACH_FILES ) ) )
        {
            flavors.add( ResultFlavor.FILE );
        }
        if( messageContent != null && messageContent.contains( "[jobresult]" ) )
        {
            flavors.add( ResultFlavor.TEXT );
        }

        return flavors;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAutoResolvePlaceholders()
    {
        // Placeholders are not resolved automatically; the message is resolved in
        // patchDefinitionProperties instead.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultActionDefinition patchDefinitionProperties( @Nonnull ResultActionDefinition definition,
                                                                @Nonnull Map<String, String> metaData, @Nullable GUID taskID )
    {
        // Works on whatever the base patching returns, then replaces only the message property.
        ResultActionDefinition definitionCopy = super.patchDefinitionProperties( definition, metaData, taskID );
        String message = definitionCopy.getProperty( PROP_MESSAGE );
        if( message != null )
        {
            // The first pass resolves placeholders written in braces from metaData. The second
            // pass then resolves whatever remains using the resolver's default placeholder
            // characters.
            message = new PlaceholderResolver( message ).withPlaceHolderCharacters( "{", "}" )
                                                        .addMetaData( metaData )
                                                        .resolve();
            // then resolve the placeholders with the default placeholder characters
            message = new PlaceholderResolver( message ).addMetaData( metaData )
                                                        .resolve();
            // A null message is left untouched, and every other property stays as the base method
            // returned it.
            definitionCopy.setProperty( PROP_MESSAGE, message );
        }
        return definitionCopy;
    }
}
