package com.inet.taskplanner.server.api.action.email;

import com.inet.mail.api.MailDataSource;
import com.inet.taskplanner.server.api.result.FileResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link MailDataSource} based on a {@link FileResult}.
 */
class AttachmentDataSource implements MailDataSource
{
    private final String name;

    private final FileResult fileResult;

    /**
     * A non-null content id means the data is inlined into the message rather than attached.
     */
    private String contentId;

    /**
     * Constructor
     * 
     * @param uniqueFileName the file name of the result file.
     * @param fileResult the {@link FileResult} that will be streamed as data.
     * @param contentId Optional content id of the result, set when the result is streamed inline.
     */
    AttachmentDataSource( @Nonnull String uniqueFileName, @Nonnull FileResult fileResult, @Nullable String contentId )
    {
        this.name = uniqueFileName;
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
            String fileContentType = fileResult.getFileContentType();
            // Falls back to a generic binary type when the result reports no content type.
            return fileContentType == null ? "application/octet-stream" : fileContentType;
        }
        catch( Exception e )
        {
            // Checked exceptions are wrapped because getContentType declares none.
            throw new RuntimeException( e );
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
            // The caller owns the returned stream and must close it.
            return fileResult.getFileContent();
        }
        catch( Exception e )
        {
            throw new IOException( e );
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
        // This source is read-only, so writing always fails.
        throw new IOException( "cannot do this" );
    }

    /**
     * Get the CID
     * 
     * @return the CID for inline data or null
     */
    public String getCID()
    {
        return contentId;
    }

    /**
     * Check if attached data should inline into the text
     * 
     * @return true if mail data should be inlined
     */
    public boolean isInlined()
    {
        return contentId != null;
    }

    /**
     * @return the {@link FileResult} that is used for the stream content.
     */
    FileResult getFileResult()
    {
        return fileResult;
    }
}
