package com.inet.taskplanner.server.api.action.email;

import com.inet.lib.util.StringFunctions;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.EmailAddressUtils;
import com.inet.mail.api.MailDataSource;
import com.inet.mail.api.MailDataSourceFromByteArray;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * This class represents the result action "Email" and can send the job results to different recipients.
 */
public class EmailResultAction extends ResultAction
{
    /**
     * Used to save the state of a job result container. A list of these objects is used internally to inline the images
     * that the user uses in the html body.
     */
    static class JobResultState
    {
        /**
         * The job result container.
         */
        private JobResultContainer container;

        /**
         * The results that are already in the body
         */
        private Set<Result> handledResults = new HashSet<>();

        /**
         * A map of sources that has been inlined into the source
         */
        private Map<String, String> inlineSources;
    }

    /**
     * Set from stopRequested and read twice: before the mail is built and again in willSend, just
     * before sending.
     */
    private volatile boolean stopped;

    private String recipients;

    private String body;

    private String subject;

    @Nullable
    private String cc;

    @Nullable
    private String bcc;

    private boolean includeUnmatchedFiles;

    /**
     * Filled by inlineImages (data URLs) and addAttachments. This method only appends to the list
     * and never clears it.
     */
    private List<MailDataSource> attachments = new ArrayList<>();

    private boolean htmlBody;

    private String filenamePattern;

    /**
     * Name of the first file result already placed into the body. It is the [filename] value only
     * when no unhandled file result supplies one.
     */
    private String defaultFileName;

    private String sender;

    /**
     * Evaluated once when the class loads. Without the plugin, an inlined HTML body skips the
     * html2inlinedHtml conversion.
     */
    private static final boolean htmlEngineAvailable = ServerPluginManager.getInstance().isPluginLoaded("htmlengine");

    /**
     * Creates a new {@link EmailResultAction}.
     *
     * @param recipients The comma separated list of recipients for the email result. Can't be null or empty.
     * @param body The body of the email that should be sent.
     * @param subject The subject of the email that should be sent. Could be {@code null}.
     * @param cc The comma separated list of recipients for the email result that should be under {@code CC}.
     * @param bcc The comma separated list of recipients for the email result that should be under {@code BCC}.
     * @param includeUnmatchedFiles if {@code true}, files with no matching referenced html images are added to mail as plain
     *            attachments
     * @param filenamePattern the filename to use when storing/sending the file
     * @param sender The Email address of the sender. Maybe a combination of name and EMail address in the pattern
     *            <code>Display Name &lt;address&gt;</code>. Could be {@code null}.
     * @param bodyIsHtml if {@code true} the body is sent as HTML.
     */
    public EmailResultAction( String recipients, @Nonnull String body, String subject, @Nullable String cc, @Nullable String bcc,
                              boolean includeUnmatchedFiles, String filenamePattern, @Nullable String sender, boolean bodyIsHtml )
    {
        this.recipients = recipients;
        this.body = body;
        this.subject = subject;
        this.cc = cc;
        this.bcc = bcc;
        this.includeUnmatchedFiles = includeUnmatchedFiles;
        // A null or empty pattern becomes "[filename]", so resolveFilenamePlaceholder always
        // receives a non-empty pattern.
        if( filenamePattern == null || filenamePattern.isEmpty() )
        {
            filenamePattern = "[filename]";
        }
        this.filenamePattern = filenamePattern;
        this.sender = sender;
        this.htmlBody = bodyIsHtml;
    }

    /**
     * Sends the given job results by email.
     *
     * @param results A list of job results to be sent.
     * @throws TaskExecutionException if an error occurs while sending the job results
     */
    @Override
    protected void handle( List<JobResultContainer> results ) throws TaskExecutionException
    {
        setProgress(0);

        try
        {
            ResultActionHelper actionHelper = new ResultActionHelper();

            // Must run before addAttachments, because it fills handledResults and inlineSources.
            // Those decide which files are skipped and which get a content id.
            JobResultState[] jobResults = collectJobResults( results );

            String filename = null;
            for( int i = 0; i < jobResults.length; i++ )
            {
                String foundFilename = addAttachments( jobResults[i] );
                // addAttachments returns null for a container without unhandled files, so the
                // first non-null name across all containers is kept.
                if( filename == null )
                {
                    filename = foundFilename;
                }

                // Collecting attachments covers progress 0 to 50 with integer division, e.g. 3
                // containers give 16, 33, 50. With no containers the loop never runs.
                setProgress(50 * (i + 1) / jobResults.length);
            }

            if(filename == null) // in case no file names could be determined, use the file name of a result already included in the body
            {
                filename = defaultFileName;
            }

            Map<String, String> metaMap = new HashMap<>();
            if( filename != null )
            {
                metaMap.put("filename", filename );
            }
            metaMap.put( "date", actionHelper.getCurrentDate() );
            metaMap.put( "time", actionHelper.getCurrentTime() );

            // Resolved only after the attachments are collected so [filename] is known. The fields
            // are overwritten with the resolved text.
            subject = new PlaceholderResolver( subject ).addMetaData( results ).addMetaData( metaMap ).resolve();
            cc = new PlaceholderResolver(cc).addMetaData( results ).addMetaData( metaMap ).resolve();
            bcc = new PlaceholderResolver(bcc).addMetaData( results ).addMetaData( metaMap ).resolve();
            recipients = new PlaceholderResolver(recipients).addMetaData( results ).addMetaData( metaMap ).resolve();

            // [jobresult] was already replaced in collectJobResults; this pass resolves the
            // remaining meta data placeholders.
            body = new PlaceholderResolver( body )
                                                  .addMetaData( results )
                                                  .addMetaData( metaMap )
                                                  .resolve();

            sendMail( recipients, body, subject, cc, bcc, htmlBody, attachments );
        }
        catch( Exception e )
        {
            // A TaskExecutionException keeps its own code. Every other failure, including a stop
            // during sending, is reported as CannotSendEmail.
            if( e instanceof TaskExecutionException)
            {
                throw (TaskExecutionException)e;
            }
            throw new TaskExecutionException( e, TaskPlannerCodes.CannotSendEmail );
        }
        finally
        {
            // Reached on success, failure and stop alike.
            setProgress(100);
        }
    }

    /**
     * Sends an email
     *
     * @throws MessagingException for any errors that occur during creating or sending the mail
     */
    protected void sendMail( String to, String text, String subject, String cc, String bcc, boolean htmlBody,
                             List<MailDataSource> attachments )
        throws MessagingException
    {
        // A stop before the mail is built returns without sending and without an error.
        if( this.stopped )
        {
            return;
        }

        TaskPlannerEmail email = new TaskPlannerEmail( subject, text, to, cc, bcc, htmlBody, attachments )
        {
            @Override
            protected Collection<MimeMessage> willSend( MimeMessage message ) throws MessagingException
            {
                // Checked again at send time. The exception surfaces from handle as
                // CannotSendEmail.
                if( stopped )
                {
                    throw new MessagingException( "Stopped" );
                }
                setProgress(50);
                return super.willSend( message );
            }
        };
        // A non-empty sender may be "Display Name <address>" and is parsed before sending. An
        // empty sender uses send() without an address.
        if( StringFunctions.isEmpty( sender ) )
        {
            email.send();
        }
        else
        {
            email.send( ((EmailAddressUtils)EmailAddressHelper.get()).getEmailAddress( sender, null ) );
        }
    }

    /**
     * Add all unhandled attachments of this job result to the attachment list, the first file name is returned and used
     * for the filename placeholder.
     */
    private String addAttachments( JobResultState state ) throws Exception
    {
        List<FileResult> filesResults = state.container.getResults( ResultFlavor.FILE );
        String onlyFolder = null;
        boolean sendInZip = false;
        List<AttachmentDataSource> results = new ArrayList<>();
        String resultName = null;
        ResultActionHelper actionHelper = new ResultActionHelper();

        for( FileResult result : filesResults )
        {
            // Results already placed in the body are not attached again. The first such name is
            // kept as a fallback for [filename].
            if( state.handledResults.contains( result ) )
            {
                if(defaultFileName == null)
                {
                    defaultFileName = result.getFileName();
                }
                continue;
            }
            String fileName = result.getFileName();

            // Taken from the first unhandled file even if that file ends up not attached.
            if( resultName == null )
            {
                resultName = fileName;
            }
            String cid = state.inlineSources == null ? null : state.inlineSources.get( fileName );
            // Files referenced by an img tag in the body are always attached. Others are attached
            // only when includeUnmatchedFiles is set.
            if( cid != null || includeUnmatchedFiles )
            {
                fileName = actionHelper.resolveFilenamePlaceholder( fileName, this.filenamePattern, state.container.getMetaProperties() );
                // "reports/a.pdf" splits into folder "reports/" and name "a.pdf". Without a slash,
                // lastIndexOf gives -1 and the folder is "".
                String folder = fileName.substring( 0, fileName.lastIndexOf( '/' ) + 1 );
                fileName = fileName.substring( folder.length() );
                AttachmentDataSource mailSource = new AttachmentDataSource( fileName, result, cid );
                // Only plain attachments take part in the folder comparison; inline images go
                // straight to the list.
                if( cid == null )
                {
                    if( onlyFolder == null )
                    {
                        onlyFolder = folder;
                    }
                    else if( !onlyFolder.equalsIgnoreCase( folder ) )
                    {
                        // Plain attachments that resolve to different folders (compared ignoring
                        // case), e.g. "a/x.pdf" and "b/y.pdf", are sent together as one ZIP.
                        sendInZip = true;
                    }
                    results.add( mailSource );
                }
                else
                {
                    this.attachments.add( mailSource );
                }
            }
        }
        if( sendInZip )
        {
            this.attachments.add( new ZipMailDataSource( results ) );
        }
        else
        {
            this.attachments.addAll( results );
        }
        return resultName;
    }

    /**
     * Collect some information for each job result and add them to the body list. The body is modified if a HTML content was found. The
     * {@link JobResultState} is created for every job result.
     *
     * @param results The jobResults that should be analyzed.
     * @return Returns a state array with one element for each job result container.
     * @throws Exception If a job result could not be read.
     */
    private JobResultState[] collectJobResults( List<JobResultContainer> results ) throws Exception
    {
        String jobResultPlaceholder = "[jobresult]";
        JobResultState[] jobResults = new JobResultState[results.size()];
        // One resolver for the whole body; each container's meta data is added to it in order.
        PlaceholderResolver jobResultPlaceholderResolver = new PlaceholderResolver( body ); // resolves [jobresult] in the email body.
        boolean needInlining = false;
        for( int i = 0; i < jobResults.length; i++ )
        {
            JobResultState state = new JobResultState();
            jobResults[i] = state;
            state.container = results.get( i );
            // Copied so that putting "jobresult" does not change the container's own map.
            Map<String, String> metaMap = state.container.getMetaProperties();
            if( metaMap == null )
            {
                metaMap = new HashMap<>();
            }
            else
            {
                metaMap = new HashMap<>( metaMap );
            }
            // Text results are read only when the body contains [jobresult]. Otherwise they stay
            // unhandled.
            if( body.contains( jobResultPlaceholder ) ) // if the body references the job result
            {
                List<TextResult> jobResult = state.container.getResults( ResultFlavor.TEXT );

                for( TextResult result : jobResult )
                {
                    String html = result.getText();
                    // Any text/html result switches the mail to an HTML body, even if the
                    // constructor got bodyIsHtml false.
                    if( result.getTextContentType().startsWith( "text/html" ) )
                    {
                        htmlBody = true;
                        needInlining = true;
                        String filename = (result instanceof FileResult) ? ((FileResult)result).getFileName() : null;
                        html = inlineImages(html, state, filename);
                    }
                    // With several text results in one container, the last one becomes the
                    // [jobresult] value, but all are marked as handled.
                    metaMap.put( "jobresult", html );
                    state.handledResults.add( result );
                }
            }
            // Containers without text results still contribute their meta data.
            jobResultPlaceholderResolver.addMetaData( metaMap ); // to replace [jobresult] by the content
        }

        this.body = jobResultPlaceholderResolver.resolve();
        if( needInlining && !this.body.isEmpty() )
        {
            if( htmlEngineAvailable )
            {
                this.body = com.inet.editor.HtmlConverter.html2inlinedHtml( this.body, false, false, true, null );
            }
        }
        return jobResults;
    }

    /**
     * This method inlined the images in the html source: relative sources are saved with a content id in the inline sources
     * of the state, and data URLs are added as attachments.
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "The URL is checked to be a data: URL. This data is used for creating an attachment" )
    String inlineImages( String html, JobResultState state, String filename )
    {
        // Captures the src value of an img tag, quoted with " or '.
        Pattern imgPattern = Pattern.compile("<img\\s+[^>]*src\\s*=\\s*[\"']([^\"']+?)[\"']"); //$NON-NLS-1$
        Matcher m = imgPattern.matcher(html);
        if( m.find() )
        {

            Map<String, String> inlineSources = new HashMap<>();
            state.inlineSources = inlineSources;

            StringBuilder sb = new StringBuilder();
            int startIndex = 0;
            do
            {
                String url = m.group(1);
                // Copies the text up to the URL; the URL itself is appended below, possibly
                // replaced.
                sb.append( html, startIndex, m.start(1) );

                int schemeIndex = url.indexOf(':');
                int slashIndex = url.indexOf('/');
                if(schemeIndex < 0 || (slashIndex > 0 && slashIndex < schemeIndex) ) // relative URL?
                {
                    // "chart.png?v=2" becomes "chart.png", so the key can match a file result
                    // name.
                    int o = url.indexOf('?');
                    if( o > 0 )
                    {
                        url = url.substring( 0, o );
                    }
                    if( filename != null )
                    {
                        // Makes the key relative to the HTML result's folder, matching the names
                        // addAttachments looks up. For example "out/report.html" with "chart.png"
                        // gives "out/chart.png".
                        url = filename.substring( 0, filename.lastIndexOf( '/' ) + 1 ) + url;
                    }

                    String cid = generateContentId(url);
                    inlineSources.put(url, cid );
                    url = "cid:" + cid;
                }
                else if( url.startsWith("data:") ) // is a embedded url? add the content as attachment
                {
                    try
                    {
                        String cid = generateContentId(url);
                        URL dataUrl = new URL(url);
                        URLConnection connection = dataUrl.openConnection();
                        String contentType = connection.getContentType();

                        MailDataSourceFromByteArray ds =
                            new MailDataSourceFromByteArray( connection.getInputStream(), contentType, cid );
                        attachments.add( ds );
                        url = "cid:" + cid;
                    }
                    catch( IOException e )
                    {
                        TaskPlannerServerPlugin.LOGGER.error( e );
                    }
                }
                sb.append(url);
                startIndex = m.end(1);
            } while( m.find() );
            // Appends the text after the last matched URL.
            sb.append( html, startIndex, html.length() );
            html = sb.toString();
        }
        return html;
    }

    /**
     * Create a non empty id for the given URL
     *
     * @param url The URL that should be inlined.
     * @return An id to reference the image.
     */
    @Nonnull
    String generateContentId( String url )
    {
        // a random UUID, MIME encoded
        return BaseEmail.encodeMIMEText( UUID.randomUUID().toString() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopRequested()
    {
        // Only sets the flag. A send in progress is stopped at the check in willSend.
        stopped = true;
    }
}
