/*
 * Adapts a task result file to the mail data source interface so it can travel as an email
 * attachment or as an inline part. Content type and content stream are read from the result only
 * when the mail code asks for them. Checked exceptions are wrapped as unchecked or IO exceptions
 * to fit the interface signatures. A non-null content id marks the source as inline, referenced
 * from HTML by that id. Writing is refused.
 */
package com.inet.taskplanner.server.api.action.email;

import com.inet.mail.api.MailDataSource;
import com.inet.taskplanner.server.api.result.FileResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Mail data source that reads its content from a {@link FileResult}.
 */
class FileDataSource implements MailDataSource {

    private final String name;

    private final FileResult fileResult;

    /**
     * Null for an ordinary attachment; otherwise the id an HTML body uses in a cid: reference to
     * this part.
     */
    private String contentId;


    /**
     * Create an instance.
     * 
     * @param name the user sepcified name
     * @param fileResult provider of data
     * @param contentId the id, if the data source is inlined
     */
    FileDataSource( @Nonnull String name, @Nonnull FileResult fileResult, @Nullable String contentId )
    {
        this.name = name;
        this.fileResult = fileResult;
        this.contentId = contentId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContentType()
    {
        try
        {
            String contentType = fileResult.getFileContentType();
            if( contentType == null )
            {
                // A result that reports no type is sent as generic binary data.
                contentType = "application/octet-stream";
            }
            return contentType;
        }
        catch( Exception ex )
        {
            // The interface method declares no checked exception, so failures from the result are
            // rethrown unchecked.
            throw new RuntimeException( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
        try
        {
            return fileResult.getFileContent();
        }
        catch( Exception ex )
        {
            throw new IOException( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputStream getOutputStream() throws IOException
    {
        // The source is read-only; any attempt to write fails.
        throw new IOException( "cannot do this" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCID()
    {
        return contentId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInlined()
    {
        // Inline status is derived from the content id alone, so a source built with a null id is
        // always a normal attachment.
        return contentId != null;
    }

    /**
     * Exposes the wrapped result to code in the same package.
     */
    FileResult getFileResult()
    {
        return fileResult;
    }

}
