/*
 * Adapts a FileResult to MailDataSource so that a task result can be attached to an email. Its
 * content is read-only. The content type falls back to a generic binary type. The attachment
 * counts as inlined exactly when a content id was given.
 */
package com.inet.taskplanner.server.api.action.email;

import com.inet.mail.api.MailDataSource;
import com.inet.taskplanner.server.api.result.FileResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class FileResultDataSource implements MailDataSource
{

    private final String name;

    private final FileResult result;

    private String contentId;

    FileResultDataSource( @Nonnull String name, @Nonnull FileResult result, @Nullable String contentId )
    {
        this.name = name;
        this.result = result;
        this.contentId = contentId;
    }

    public String getContentType()
    {
        try
        {
            String type = result.getFileContentType();
            // A null type from the result falls back to application/octet-stream.
            return type == null ? "application/octet-stream" : type;
        }
        catch( Exception  e )
        {
            // The method declares no checked exception, so any failure is rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException( e );
        }
    }

    public InputStream getInputStream() throws IOException
    {
        try
        {
            return result.getFileContent();
        }
        catch( Exception  e )
        {
            // Any failure while opening the content is wrapped so that it fits the IOException
            // signature.
            throw new IOException( e );
        }
    }

    public String getName()
    {
        return name;
    }

    public OutputStream getOutputStream() throws IOException
    {
        // Writing is not supported, so every call fails.
        throw new IOException( "cannot do this" );
    }

    public String getCID()
    {
        return contentId;
    }

    public boolean isInlined()
    {
        // A non-null content id marks the file as inlined, so it can be referenced from the body
        // by that id.
        return contentId != null;
    }

    /**
     * @return the result
     */
    FileResult getFileResult()
    {
        return result;
    }
}
