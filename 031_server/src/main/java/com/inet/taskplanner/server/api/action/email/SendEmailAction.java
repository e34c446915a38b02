/*
 * Builds and sends one email from the results of chained jobs. The handle method first makes a
 * holder per result container. This step resolves the [jobresult] placeholder in the body,
 * switches to HTML when an HTML text result is injected, and rewrites image sources to cid
 * references. Next it collects file results per holder into the shared attachment list, then
 * resolves placeholders in the addresses, subject and body and sends. The attachment list, body,
 * html flag and defaultFileName are fields that these steps change in turn. A stop request is
 * checked before the message is built and again just before transmission.
 */
package com.inet.taskplanner.server.api.action.email;

import com.inet.editor.HtmlConverter;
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
import java.io.InputStream;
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
 * A action for sending an email.
 */
public class SendEmailAction extends ResultAction
{
    /**
     * Per-container working state. It holds the results already injected into the body as
     * [jobresult], which must not be attached again, and the mapping from image file name to
     * generated content id.
     */
    static class JobResultHolder
    {

        private JobResultContainer container;

        private Set<Result> consumedResults = new HashSet<>();

        /**
         * Stays null until embedInlineImages finds at least one img tag in this container's HTML.
         */
        private Map<String, String> cidMappings;
    }

    private String subject;

    private String body;

    private String to;

    @Nullable
    private String cc;

    @Nullable
    private String bcc;

    private boolean attachAllFiles;

    /**
     * Filled by embedInlineImages with data: images and by collectAttachments with file results,
     * then handed to sendMail.
     */
    private List<MailDataSource> attachments = new ArrayList<>();

    /**
     * May be switched on during the run when an HTML text result is injected into the body.
     */
    private boolean html;

    /**
     * Volatile so that a stop set from another thread is seen by the thread that sends.
     */
    private volatile boolean stopped;

    private String filenamePattern;

    /**
     * Name of the first consumed file result; used for [filename] when no other file result
     * supplies a name.
     */
    private String defaultFileName;

    private String sender;

    /**
     * Evaluated once when the class loads; the HTML inlining step runs only if that plugin was
     * loaded then.
     */
    private static final boolean htmlEngineLoaded = ServerPluginManager.getInstance().isPluginLoaded( "htmlengine" );

    /**
     * Class constructor.
     * 
     * @param subject the subject
     * @param body the body
     * @param to the mail target
     * @param cc CC
     * @param bcc BCC
     * @param attachAllFiles attach all found file results
     * @param filenamePattern pattern used to rename the attachments.
     * @param sender the optional sender
     * @param html true if the mail content is HTML
     */
    @SuppressWarnings( { "javadoc", "checkstyle:parameternumber" } )
    public SendEmailAction( String subject, @Nonnull String body, String to, @Nullable String cc, @Nullable String bcc,
                            boolean attachAllFiles, String filenamePattern, @Nullable String sender, boolean html )
    {
        this.subject = subject;
        this.body = body;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.attachAllFiles = attachAllFiles;
        // A null or empty pattern falls back to the bare filename placeholder.
        if( filenamePattern == null || filenamePattern.isEmpty() )
        {
            filenamePattern = "[filename]";
        }
        this.filenamePattern = filenamePattern;
        this.sender = sender;
        this.html = html;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handle( List<JobResultContainer> results ) throws TaskExecutionException
    {
        setProgress( 0 );
        try
        {
            ResultActionHelper helper = new ResultActionHelper();

            // Runs before attachment collection because it fills the consumed results and cid
            // mappings that collectAttachments checks.
            JobResultHolder[] resultHolders = buildResultHolders( results );

            String filename = null;
            for( int i = 0; i < resultHolders.length; i++ )
            {
                JobResultHolder jobResultHolder = resultHolders[i];
                String lastFilename = collectAttachments( jobResultHolder );
                // The first container that yields a name decides [filename]; later names are
                // ignored.
                if( filename == null )
                {
                    filename = lastFilename;
                }

                // Collection fills the first half of the progress bar; with 4 holders it reports
                // 12, 25, 37 and 50 because of integer division.
                setProgress( 50 * (i + 1) / resultHolders.length );
            }

            if( filename == null )
            {
                filename = defaultFileName;
            }

            Map<String, String> parameterMap = new HashMap<>();
            // With no name from any source the key is simply absent, so [filename] is left to the
            // resolver.
            if( filename != null )
            {
                parameterMap.put( "filename", filename );
            }

            parameterMap.put( "date", helper.getCurrentDate() );

            parameterMap.put( "time", helper.getCurrentTime() );

            // Each field is resolved against the container metadata and the filename, date and
            // time map, and the field is overwritten with the result.
            to = new PlaceholderResolver( to ).addMetaData( results ).addMetaData( parameterMap ).resolve();

            cc = new PlaceholderResolver( cc ).addMetaData( results ).addMetaData( parameterMap ).resolve();

            bcc = new PlaceholderResolver( bcc ).addMetaData( results ).addMetaData( parameterMap ).resolve();

            subject = new PlaceholderResolver( subject ).addMetaData( results ).addMetaData( parameterMap ).resolve();

            body = new PlaceholderResolver( body ).addMetaData( results ).addMetaData( parameterMap ).resolve();

            sendMail( subject, body, to, cc, bcc, html, attachments );
        }
        catch( Exception ex )
        {
            // Task errors pass through unchanged; any other failure, including a stop thrown
            // during sending, is wrapped with the cannot-send code.
            if( ex instanceof TaskExecutionException )
            {
                throw (TaskExecutionException)ex;
            }

            throw new TaskExecutionException( ex, TaskPlannerCodes.CannotSendEmail );
        }
        finally
        {
            // Progress reaches 100 whether sending succeeded, failed or was skipped.
            setProgress( 100 );
        }
    }

    /**
     * Sends the mail unless a stop was requested.
     * 
     * @param subject the subject of the mail
     * @param body the body of the mail
     * @param to the to address
     * @param cc the cc address (optional)
     * @param bcc the bcc address (optional)
     * @param html if you mail content should be send in html format
     * @param attachments all attached files
     * @throws MessagingException if it failed to send the email
     */
    protected void sendMail( String subject, String body, String to, String cc, String bcc, boolean html,
                             List<MailDataSource> attachments )
        throws MessagingException
    {
        // A stop requested before this point skips sending silently, without an error.
        if( stopped )
        {
            return;
        }
        // The subclass hooks willSend so a stop arriving after the message was built still aborts
        // before it goes out.
        TaskPlannerEmail taskPlannerEmail = new TaskPlannerEmail( subject, body, to, cc, bcc, html, attachments )
        {
            /**
             * {@inheritDoc}
             */
            @Override
            protected Collection<MimeMessage> willSend( MimeMessage message ) throws MessagingException
            {
                if( stopped )
                {
                    throw new MessagingException( "Stopped" );
                }

                setProgress( 50 );

                return super.willSend( message );
            }
        };
        // Without a configured sender the base class default is used; otherwise the sender text is
        // turned into an address first.
        if( StringFunctions.isEmpty( sender ) )
        {
            taskPlannerEmail.send();
        }
        else
        {
            taskPlannerEmail.send( ((EmailAddressUtils)EmailAddressHelper.get()).getEmailAddress( sender, null ) );
        }
    }

    /**
     * Sorts one container's file results into inline parts and ordinary attachments and returns
     * the raw name of the first unconsumed file result, even if that file was not attached.
     */
    private String collectAttachments( JobResultHolder jobResultHolder ) throws Exception
    {
        String filename = null;
        List<?> fileResults = jobResultHolder.container.getResults( ResultFlavor.FILE );
        List<MailDataSource> withoutFolder = new ArrayList<>();
        boolean singleFolder = true;
        String folder = null;
        ResultActionHelper helper = new ResultActionHelper();
        for( Object object : fileResults )
        {
            FileResult fileResult = (FileResult)object;
            // A result already inserted as [jobresult] text is not attached; the first such result
            // only supplies the fallback file name.
            if( jobResultHolder.consumedResults.contains( fileResult ) )
            {
                if( defaultFileName == null )
                {
                    defaultFileName = fileResult.getFileName();
                }
                continue;
            }
            String name = fileResult.getFileName();

            if( filename == null )
            {
                filename = name;
            }

            // The cid is looked up by the raw file name before renaming, which matches the keys
            // embedInlineImages stored.
            String cid = jobResultHolder.cidMappings == null ? null : jobResultHolder.cidMappings.get( name );
            // A file that no inline image refers to is skipped when not every file is to be
            // attached.
            if( cid == null && !attachAllFiles )
            {
                // is not a inline image reference and attachAllFiles is false
                continue;
            }

            // Renaming happens after the cid lookup, so the pattern cannot break inline
            // references.
            name = helper.resolveFilenamePlaceholder( name, filenamePattern, jobResultHolder.container.getMetaProperties() );

            // Splits at the last slash: "out/img/a.png" gives folder "out/img/" and name "a.png";
            // a name without a slash gives an empty folder.
            String filePath = name.substring( 0, name.lastIndexOf( '/' ) + 1 );
            name = name.substring( filePath.length() );
            FileDataSource attachment = new FileDataSource( name, fileResult, cid );
            // Inline parts go straight to the list; only ordinary attachments are grouped by
            // folder, compared ignoring case.
            if( cid == null )
            {
                if( folder == null )
                {
                    folder = filePath;
                }
                else if( !folder.equalsIgnoreCase( filePath ) )
                {
                    singleFolder = false;
                }
                withoutFolder.add( attachment );
            }
            else
            {
                attachments.add( attachment );
            }
        }
        if( !singleFolder )
        {
            // files from different folders are bundled into a single attachment
            attachments.add( new FileArchiveDataSource( withoutFolder ) );
        }
        else
        {
            // all files share one folder, so they are attached directly
            attachments.addAll( withoutFolder );
        }
        // Null when every file result of the container was consumed or none exist.
        return filename;
    }

    /**
     * Create the JobResultHolder, containing each a {@link JobResultContainer}. The data will be additionally
     * filled with a cid mapping and consumed data.
     * <p>
     * Each result containing a inline image will be add as attachment here.
     * 
     * @param results container from the chained actions
     * @return the created holders
     * @throws Exception if the results cannot be read
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private JobResultHolder[] buildResultHolders( List<JobResultContainer> results ) throws Exception
    {
        // Every container gets a holder, and all their metadata feeds one resolver for the body.
        JobResultHolder[] jobResults = new JobResultHolder[results.size()];
        boolean hasInlineImages = false;
        PlaceholderResolver bodyPlaceholderResolver = new PlaceholderResolver( body );
        for( int i = 0; i < jobResults.length; i++ )
        {
            JobResultHolder holder = jobResults[i] = new JobResultHolder();
            holder.container = results.get( i );
            Map<String, String> map = holder.container.getMetaProperties();
            // A copy, so adding the jobresult key never alters the container's own metadata.
            map = (map == null ? new HashMap<>() : new HashMap<>( map ));

            if( body.contains( "[jobresult]" ) )
            {
                // jobresult is dynamic and must be resolved before the text placeholder resolver
                List<TextResult> resultList = (List<TextResult>)(List)holder.container.getResults( ResultFlavor.TEXT );
                for( TextResult textResult : resultList )
                {

                    String content = textResult.getText();
                    // Injecting HTML text turns the whole mail into HTML and moves its images into
                    // cid parts.
                    if( textResult.getTextContentType().startsWith( "text/html" ) )
                    {
                        html = true;
                        hasInlineImages = true;
                        // When the text result is also a file, its name lets relative image paths
                        // resolve against its folder.
                        content = embedInlineImages( content, holder, textResult instanceof FileResult
                                        ? ((FileResult)textResult).getFileName()
                                        : null );
                    }
                    // With several text results in one container, each put replaces the previous
                    // one, so the last text wins.
                    map.put( "jobresult", content );
                    holder.consumedResults.add( textResult );
                }
            }

            bodyPlaceholderResolver.addMetaData( map );
        }
        // The body field now holds the text with [jobresult] resolved; handle resolves it again
        // later with the remaining parameters.
        body = bodyPlaceholderResolver.resolve();
        if( hasInlineImages && !body.isEmpty() && htmlEngineLoaded )
        {
            // Conversion runs only when HTML was injected, the body is not empty and the HTML
            // engine plugin is present.
            body = HtmlConverter.html2inlinedHtml( body, false, false, true, null );
        }
        return jobResults;
    }

    /**
     * Rewrites the src of each img tag, captured by group 1 of the pattern. Relative sources are
     * mapped to new content ids for collectAttachments to attach later. data: sources become
     * attachments right away, and any other absolute source is kept unchanged.
     */
    @SuppressWarnings( "squid:S5145" )
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "The URL is checked to be a data: URL. This data is used for creating an attachment" )
    String embedInlineImages( String html, JobResultHolder holder, String myFileName )
    {
        // find all images in the text,
        // take the data:// images and add them as attachment
        // for all non data images add them to the attachAll list
        // than attach them later (case coverage)

        Matcher re = Pattern.compile( "<img\\s+[^>]*src\\s*=\\s*[\"']([^\"']+?)[\"']" ).matcher( html );
        // Without any img tag the text is returned unchanged and the cid mapping stays null.
        if( re.find() )
        {
            holder.cidMappings = new HashMap<>();
            StringBuilder newHtml = new StringBuilder();
            int pos = 0;
            do
            {
                String uri = re.group( 1 );
                // Copies the text between the previous match and the start of this src value.
                newHtml.append( html, pos, re.start( 1 ) );
                int protocolStart = uri.indexOf( ':' );
                int slashIndex = uri.indexOf( '/' );
                if( protocolStart < 0 || (slashIndex > 0 && slashIndex < protocolStart) )
                {
                    // this is a relative url, the filename is not part of the parsed content
                    // just add an entry to the cid mapping.
                    int start = uri.indexOf( '?' );
                    // Drops a query part so the key matches a file name; index 0 is excluded, so a
                    // source starting with "?" is kept whole.
                    if( start > 0 )
                    {
                        uri = uri.substring( 0, start );
                    }
                    if( myFileName != null )
                    {
                        // Prefixes the folder of the HTML file: "out/report.html" with "img/a.png"
                        // gives "out/img/a.png".
                        uri = myFileName.substring( 0, myFileName.lastIndexOf( '/' ) + 1 ) + uri;
                    }
                    String cid = createContentId( uri );
                    holder.cidMappings.put( uri, cid );
                    uri = "cid:" + cid;
                }
                else if( uri.startsWith( "data:" ) )
                {
                    try
                    {
                        String id = createContentId( uri );
                        URL url = new URL( uri );
                        URLConnection connection = url.openConnection();
                        String contentType = connection.getContentType();
                        InputStream inputStream = connection.getInputStream();
                        MailDataSourceFromByteArray source =
                                        new MailDataSourceFromByteArray( inputStream, contentType, id );
                        attachments.add( source );
                        uri = "cid:" + id;
                    }
                    catch( IOException ex )
                    {
                        // On failure the original data: source stays in the HTML and no part is
                        // added.
                        TaskPlannerServerPlugin.LOGGER.error( ex );
                    }
                }
                newHtml.append( uri );
                pos = re.end( 1 );
            }
            while( re.find() );
            // Appends the text after the last src value.
            newHtml.append( html, pos, html.length() );
            html = newHtml.toString();
        }
        return html;
    }

    @Nonnull
    String createContentId( String uri )
    {
        // Each call yields a fresh random id, MIME-encoded for use in headers.
        return BaseEmail.encodeMIMEText( UUID.randomUUID().toString() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopRequested()
    {
        // Read by sendMail before it builds the message and again in willSend.
        this.stopped = true;
    }

}
